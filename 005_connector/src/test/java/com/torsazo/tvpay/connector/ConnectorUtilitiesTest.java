/*
 * Checks small connector helpers one at a time: HttpUtils against a JDK HttpServer that echoes the
 * posted body, TransferMessageRecorder writing to a dated log file, BankRecord ordering, and the
 * type and presence checks of ValidatorService. Each test builds its own fixtures in temporary
 * folders or local maps.
 */
package com.torsazo.tvpay.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.torsazo.tvpay.connector.httpcommunicate.HttpUtils;
import com.torsazo.tvpay.connector.message.TransferMessageRecorder;
import com.torsazo.tvpay.connector.validator.ValidatorService;
import com.torsazo.tvpay.connector.vo.BankRecord;

public class ConnectorUtilitiesTest {

    @Test
    public void httpUtilsPostsAndReadsReply() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bank", exchange -> {
            // For the body a=1 the server answers reqData=a=1, then end on a second line; the
            // expected a=1, newline, end, newline shows the reqData= prefix removed and every line
            // ended with a newline.
            byte[] body = ("reqData=" + new String(exchange.getRequestBody().readAllBytes()) + "\nend").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bank";
            assertEquals("a=1\nend\n", HttpUtils.sendHttpMsg(url, "a=1", 5000, 5000));
            // The four-argument form sends two parts, which arrive joined as a=1b=2.
            assertEquals("a=1b=2\nend\n", HttpUtils.sendHttpMsg(url, "a=1", "b=2", 5000, 5000));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped, the call returns an empty string instead of throwing.
        assertEquals("", HttpUtils.sendHttpMsg("http://127.0.0.1:" + server.getAddress().getPort() + "/bank", "a=1", 1000, 1000));
    }

    @Test
    public void recorderAppendsToDailyFile() throws Exception {
        // The sub folder does not exist yet, so the recorder has to create its save folder.
        File folder = new File(Files.createTempDirectory("records").toFile(), "sub");
        TransferMessageRecorder recorder = new TransferMessageRecorder();
        recorder.setRecordSavePath(folder.getAbsolutePath());
        recorder.setConnectorName("pay");
        recorder.record("first");
        recorder.record("second");
        // The file name is the connector name, then _messages_, then today's date as yyyyMMdd,
        // then .log.
        String name = "pay_messages_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
        assertEquals(name, recorder.getCurrentRecordFile());
        String content = new String(Files.readAllBytes(new File(folder, name).toPath()), "UTF-8");
        // Records follow each other with no separator: first is directly followed by the opening
        // bracket of the next entry, and the file ends with the last message.
        assertTrue(content, content.contains("]--[ pay ] :first[ ") && content.endsWith("]--[ pay ] :second"));

        // a record file that cannot be opened loses the message, and the caller goes on
        TransferMessageRecorder broken = new TransferMessageRecorder();
        // Using the existing log file as the save folder makes opening the record file fail.
        broken.setRecordSavePath(new File(folder, name).getAbsolutePath());
        broken.setConnectorName("pay");
        broken.record("lost");
        // After that failure the current record file name is empty.
        assertEquals("", broken.getCurrentRecordFile());
    }

    @Test
    public void bankRecordsOrderByFourthField() {
        List<BankRecord> records = new ArrayList<BankRecord>();
        // Only the fourth field differs, so the sort order comes from that field alone.
        for (String f : new String[] { "c", "a", "b" }) {
            BankRecord r = new BankRecord();
            r.setRecord(new String[] { "1", "2", "3", f });
            records.add(r);
        }
        Collections.sort(records);
        assertEquals("a", records.get(0).getRecord()[3]);
        assertEquals("c", records.get(2).getRecord()[3]);
        BankRecord empty = new BankRecord();
        empty.setRecord(new String[4]);
        // A record with a null fourth field compares equal to the one holding a, so a null field
        // gives 0 rather than an exception.
        assertEquals(0, records.get(0).compareTo(empty));
    }

    @Test
    public void validatorTypeAndNeedRules() {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("S", "x");
        p.put("I", 1);
        p.put("L", 1L);
        p.put("D", BigDecimal.ONE);
        // The map holds itself under M, which gives a Map value for the java.util.Map check.
        p.put("M", p);
        p.put("N", null);
        // Each pair is a type name followed by a key; short names and the fully qualified
        // java.util.Map are both accepted, and int and Integer both match the Integer value.
        for (String[] typeKey : new String[][] { { "String", "S" }, { "int", "I" }, { "Integer", "I" }, { "long", "L" }, { "BigDecimal", "D" }, { "java.util.Map", "M" } }) {
            assertTrue(Arrays.toString(typeKey), ValidatorService.checkParameterType(p, typeKey[1], typeKey[0]));
        }
        assertFalse(ValidatorService.checkParameterType(p, "S", "int"));
        // A null value fails the type check, an unknown type name such as Date fails, and a null
        // map gives false.
        assertFalse(ValidatorService.checkParameterType(p, "N", "String"));
        assertFalse(ValidatorService.checkParameterType(p, "S", "Date"));
        assertFalse(ValidatorService.checkParameterType(null, "S", "String"));

        // The one-argument form requires only that the key is present, so N passes with a null
        // value, while the absent empty key fails.
        assertTrue(ValidatorService.checkParameterExist(p, "N"));
        assertFalse(ValidatorService.checkParameterExist(p, ""));
        // With a second argument, n lets a missing key pass and Y does not; for a present key yes
        // passes, but an empty second argument fails.
        assertTrue(ValidatorService.checkParameterExist(p, "X", "n"));
        assertFalse(ValidatorService.checkParameterExist(p, "X", "Y"));
        assertTrue(ValidatorService.checkParameterExist(p, "S", "yes"));
        assertFalse(ValidatorService.checkParameterExist(p, "S", ""));
    }
}
