/*
 * Starts the real front server on an in-memory H2 database with a temporary processor folder, then
 * drives it through the remote proxy from beans2.xml. The tests cover processor jars that are
 * loaded, added while running and removed, and errors answered as maps. They also cover duplicate
 * requests, stored request XML and token locking between concurrent trades, and check that the
 * driver tests and a mock fail when they should. Every test shares the static contexts created
 * once in start, so stored requests, tokens and loaded jars carry across tests.
 */
package com.torsazo.tvpay.front;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.AssertionFailedError;

import org.jmock.Mockery;
import org.jmock.api.ExpectationError;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.remoting.rmi.RmiServiceExporter;

import com.torsazo.tvpay.front.test.mock.TransactionControllerTestUtil;
import com.torsazo.tvpay.front.test.remote.RemoteProcessTest;
import com.torsazo.tvpay.front.test.transaction.controller.testcase.CreateTerminalUserBindTest;
import com.torsazo.tvpay.front.transaction.TransactionControllerRemote;
import com.torsazo.tvpay.front.transaction.service.impl.TransactionControllerImpl;
import com.torsazo.tvpay.test.TestCompiler;

/** The front server's own context, called through beans2.xml's remote proxy as its clients do. */
public class FrontServerTest {

    /**
     * The folder the server watches for processor jars and processor.properties, passed as
     * front.processorPath.
     */
    static File processors;
    static ClassPathXmlApplicationContext front;
    static ClassPathXmlApplicationContext client;
    static TransactionControllerRemote remote;
    /**
     * Reads the server's own database directly to check what it stored.
     */
    static JdbcTemplate db;

    /** A processor plug-in; its request's ACTION chooses how it answers. */
    static File processorJar(String className, String name, String tradeCode, File jar) throws Exception {
        // ACTION business throws a platform exception with code 300300300, and fail throws an
        // IllegalStateException. Lock checks whether a token for MER_CODE is held and sleeps 300
        // ms between START and END stamps. Every request that does not throw answers ACTION_RESULT
        // 0 with PROCESSED_BY set to name:tradeCode.
        String source = "package com.torsazo.tvpay.test.processor;\n"
                + "import java.util.*;\n"
                + "import com.torsazo.tvpay.domain.entity.AccountControl;\n"
                + "import com.torsazo.tvpay.platform.treat.TradeRecordManage;\n"
                + "@com.torsazo.tvpay.front.transaction.processor.annotation.ProcessorExtends(name = \"" + name + "\", tradeCode = \"" + tradeCode + "\", description = \"" + name + " trade\")\n"
                + "public class " + className + " implements com.torsazo.tvpay.front.transaction.processor.Processor {\n"
                + "  private String name, tradeCode;\n"
                + "  private TradeRecordManage tradeRecordManage;\n"
                + "  public void setTradeRecordManage(TradeRecordManage t) { tradeRecordManage = t; }\n"
                + "  public String getName() { return name; }\n"
                + "  public void setName(String n) { name = n; }\n"
                + "  public String getTradeCode() { return tradeCode; }\n"
                + "  public void setTradeCode(String t) { tradeCode = t; }\n"
                + "  public Map<String, Object> process(Map<String, Object> request) {\n"
                + "    Object action = request.get(\"ACTION\");\n"
                + "    if (\"business\".equals(action)) throw new com.torsazo.tvpay.exception.business.platform.PlateformControllerException(\"300300300\", \"refused\");\n"
                + "    if (\"fail\".equals(action)) throw new IllegalStateException(\"broken\");\n"
                + "    Map<String, Object> out = new HashMap<String, Object>();\n"
                + "    if (\"lock\".equals(action)) {\n"
                + "      AccountControl ac = new AccountControl();\n"
                + "      ac.setMerchantCode((String) request.get(\"MER_CODE\"));\n"
                + "      out.put(\"TOKEN_HELD\", tradeRecordManage.getAccountControl(ac) != null);\n"
                + "      out.put(\"START\", System.currentTimeMillis());\n"
                + "      try { Thread.sleep(300); } catch (InterruptedException e) { }\n"
                + "      out.put(\"END\", System.currentTimeMillis());\n"
                + "    }\n"
                + "    out.put(\"ACTION_RESULT\", 0);\n"
                + "    out.put(\"PROCESSED_BY\", name + \":\" + tradeCode);\n"
                + "    return out;\n  }\n}\n";
        // Compiled in memory and packed into the given jar file, which is returned.
        return TestCompiler.jar(TestCompiler.compile(Collections.singletonMap("com.torsazo.tvpay.test.processor." + className, source)), jar);
    }

    @BeforeClass
    public static void start() throws Exception {
        processors = Files.createTempDirectory("processors").toFile();
        // Only FT0001 is on the annotation; FT0002 and LK0001 reach the same processor through
        // processor.properties.
        processorJar("FirstProcessor", "firstProcessor", "FT0001", new File(processors, "first.jar"));
        // The null entry maps FT0004 to a processor name no jar provides, which a later test
        // expects to answer 200200000.
        Files.write(new File(processors, "processor.properties").toPath(), "firstProcessor=FT0002,LK0001\nnull=FT0004\n".getBytes());
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections for the whole
        // run.
        System.setProperty("front.jdbc.url", "jdbc:h2:mem:front;DB_CLOSE_DELAY=-1");
        System.setProperty("front.processorPath", processors.getAbsolutePath());
        // A short monitor interval lets added and removed jars be noticed within the tests'
        // polling loops.
        System.setProperty("front.monitorInterval", "1");
        // The ports can be overridden with test.front.rmi.port and test.front.rmi.servicePort to
        // avoid clashes.
        System.setProperty("front.rmi.port", Integer.getInteger("test.front.rmi.port", 13700).toString());
        System.setProperty("front.rmi.servicePort", Integer.getInteger("test.front.rmi.servicePort", 13704).toString());
        // Requests with NH0001 are stored with empty REQUEST_DATA, as
        // answersRequestErrorsAsErrorMaps checks.
        System.setProperty("front.noHandleTradeCode", "NH0001");
        // Started first so the remote proxy from beans2.xml has a service to reach.
        front = FrontServer.start();
        db = new JdbcTemplate(front.getBean(javax.sql.DataSource.class));
        client = new ClassPathXmlApplicationContext("beans2.xml");
        remote = (TransactionControllerRemote) client.getBean("remoteService");
    }

    @AfterClass
    public static void stop() {
        // The client is closed before the server it talks to.
        client.close();
        front.close();
    }

    /**
     * Each request gets a fresh random CLIENT_ID, so it is only a duplicate when the same map is
     * sent twice; the extra arguments are key, value pairs.
     */
    static Map<String, Object> request(String tradeCode, Object... keyValues) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("TRADE_CODE", tradeCode);
        request.put("TRADE_PROCESS", "TEST");
        request.put("CLIENT_ID", UUID.randomUUID().toString());
        for (int i = 0; i < keyValues.length; i += 2) {
            request.put((String) keyValues[i], keyValues[i + 1]);
        }
        return request;
    }

    static void assertError(String code, Map<String, Object> output) {
        // Error answers carry ERROR_CODE and ACTION_RESULT 1; the whole map is the failure
        // message.
        assertEquals(output.toString(), code, output.get("ERROR_CODE"));
        assertEquals(1, output.get("ACTION_RESULT"));
    }

    @Test
    public void remoteProcessTestPassesAndPrintsTradeCodeList() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what RemoteProcessTest prints, restoring System.out even if the run throws.
        System.setOut(new PrintStream(printed, true));
        Result result;
        try {
            result = JUnitCore.runClasses(RemoteProcessTest.class);
        } finally {
            System.setOut(out);
        }
        assertTrue(result.getFailures().toString(), result.wasSuccessful());
        // The printed lines show the answer's keys, including the trade code list.
        assertTrue(printed.toString(), printed.toString().contains("key: TRADE_CODE_LIST"));
        assertTrue(printed.toString(), printed.toString().contains("key: ACTION_RESULT  ;   value: 0"));

        @SuppressWarnings("unchecked")
        List<String[]> list = (List<String[]>) remote.process(request("CX9999")).get("TRADE_CODE_LIST");
        // Without QUERY_TRADE_CODE, the list ends with CX9999 itself and its description.
        assertArrayEquals(new String[] { "CX9999", "查询交易代码信息" }, list.get(list.size() - 1));
        @SuppressWarnings("unchecked")
        List<String[]> one = (List<String[]>) remote.process(request("CX9999", "QUERY_TRADE_CODE", "FT0001")).get("TRADE_CODE_LIST");
        // With QUERY_TRADE_CODE, the first entry is that code with the annotation's description.
        assertArrayEquals(new String[] { "FT0001", "firstProcessor trade" }, one.get(0));
    }

    @Test
    public void loadsAddsAndRemovesProcessorJars() throws Exception {
        assertEquals("firstProcessor:FT0001", remote.process(request("FT0001")).get("PROCESSED_BY"));
        // FT0002 is served by firstProcessor through processor.properties, yet PROCESSED_BY shows
        // the annotation's code FT0001.
        assertEquals("firstProcessor:FT0001", remote.process(request("FT0002")).get("PROCESSED_BY"));
        // FT0004 maps to a name with no loaded processor.
        assertError("200200000", remote.process(request("FT0004")));

        File second = processorJar("SecondProcessor", "secondProcessor", "SC0001", File.createTempFile("second", ".jar"));
        // A jar outside the watched folder is not loaded.
        assertError("200200000", remote.process(request("SC0001")));
        // Moving the finished jar in whole keeps the monitor from seeing a half-written file.
        Files.move(second.toPath(), new File(processors, "second.jar").toPath());
        Map<String, Object> output = null;
        // Polls up to 50 times at 100 ms, about five seconds, until the new processor answers.
        for (int i = 0; i < 50 && (output == null || output.get("PROCESSED_BY") == null); i++) {
            Thread.sleep(100);
            output = remote.process(request("SC0001"));
        }
        assertEquals("secondProcessor:SC0001", output.get("PROCESSED_BY"));
        new File(processors, "second.jar").delete();
        // Polls the same way until the removed jar's trade code stops being served.
        for (int i = 0; i < 50 && output.get("PROCESSED_BY") != null; i++) {
            Thread.sleep(100);
            output = remote.process(request("SC0001"));
        }
        // After removal, SC0001 answers as an unknown code again.
        assertError("200200000", output);
    }

    @Test
    public void answersRequestErrorsAsErrorMaps() {
        Map<String, Object> noClient = request("FT0001");
        // An empty CLIENT_ID, a missing TRADE_PROCESS and an unknown code all answer 200200000.
        noClient.put("CLIENT_ID", "");
        assertError("200200000", remote.process(noClient));
        Map<String, Object> noProcess = request("FT0001");
        noProcess.remove("TRADE_PROCESS");
        assertError("200200000", remote.process(noProcess));
        assertError("200200000", remote.process(request("UNKNOWN")));

        Map<String, Object> first = request("FT0001", "NOTE", "a <b> & c", "TRADE_ID", "42");
        assertEquals(0, remote.process(first).get("ACTION_RESULT"));
        // Sending the same map again reuses its CLIENT_ID and TRADE_PROCESS, so it is refused with
        // 200200001.
        assertError("200200001", remote.process(first));
        Map<String, Object> stored = db.queryForMap("SELECT * FROM TRADE_REQUEST_RECORD WHERE REQUEST_ID = ?", first.get("CLIENT_ID"));
        String data = (String) stored.get("REQUEST_DATA");
        // The stored REQUEST_DATA is the request as escaped XML, the form mapToXML writes.
        assertTrue(data, data.startsWith("<request>") && data.contains("<NOTE>a &lt;b&gt; &amp; c</NOTE>") && data.contains("<TRADE_CODE>FT0001</TRADE_CODE>"));
        // The TRADE_ID string 42 is stored as the number 42.
        assertEquals(42L, stored.get("TRADE_ID"));
        Map<String, Object> unhandled = request("NH0001");
        remote.process(unhandled);
        // A trade code set as not handled is still recorded, with empty request data.
        assertEquals("", db.queryForObject("SELECT REQUEST_DATA FROM TRADE_REQUEST_RECORD WHERE REQUEST_ID = ?", String.class, unhandled.get("CLIENT_ID")));

        // A processor's own platform exception passes its code through to the answer.
        assertError("300300300", remote.process(request("FT0001", "ACTION", "business")));
        Map<String, Object> wrapped = remote.process(request("FT0001", "ACTION", "fail"));
        assertError("200200000", wrapped);
        // Any other exception is wrapped under 200200000 with this message.
        assertEquals("调用交易处理器异常", wrapped.get("ERROR_MESSAGE"));
    }

    @Test
    public void tradesSharingLockedResourceRunOneAfterTheOther() throws Exception {
        // The lock configuration is read from this fixed path; the test makes the folder if needed
        // and removes only what it made.
        File config = new File("/sumapay/config/trade_lock_resources_config.properties");
        boolean madeFolder = config.getParentFile().mkdirs();
        // LK0001 is configured to lock on the request's MER_CODE value.
        Files.write(config.toPath(), "LK0001=fld2=MER_CODE\n".getBytes());
        try {
            // Reloads the lock configuration now instead of waiting for the server to pick it up.
            front.getBean(TransactionControllerImpl.class).updateTradeControlConfigMap();
            ExecutorService pool = Executors.newFixedThreadPool(4);
            Future<Map<String, Object>> a = pool.submit(() -> remote.process(request("LK0001", "ACTION", "lock", "MER_CODE", "M1")));
            // The pause lets a take the token before b and c arrive and wait behind it.
            Thread.sleep(100);
            Future<Map<String, Object>> b = pool.submit(() -> remote.process(request("LK0001", "ACTION", "lock", "MER_CODE", "M1")));
            Future<Map<String, Object>> c = pool.submit(() -> remote.process(request("LK0001", "ACTION", "lock", "MER_CODE", "M1")));
            Thread.sleep(100);
            // a trade on another merchant does not wait for the ones queued on M1
            Map<String, Object> other = pool.submit(() -> remote.process(request("LK0001", "ACTION", "lock", "MER_CODE", "M2"))).get();
            List<Map<String, Object>> outputs = Arrays.asList(a.get(), b.get(), c.get());
            // The M2 trade started before the first M1 trade ended, so it did not wait behind M1.
            assertTrue((Long) other.get("START") < (Long) outputs.get(0).get("END"));
            for (Map<String, Object> first : outputs) {
                // Each trade found its own stored token while running.
                assertEquals(true, first.get("TOKEN_HELD"));
                for (Map<String, Object> second : outputs) {
                    // No two M1 trades overlap in time: for each pair, one ends before the other
                    // starts.
                    assertTrue(first == second || (Long) first.get("END") <= (Long) second.get("START") || (Long) second.get("END") <= (Long) first.get("START"));
                }
            }
            // Every token was released after its trade.
            assertEquals(0, (int) db.queryForObject("SELECT COUNT(*) FROM ACCOUNT_CONTROL", Integer.class));

            // a trade whose token step fails releases its queue entry, so the next one runs
            db.execute("ALTER TABLE ACCOUNT_CONTROL RENAME TO ACCOUNT_CONTROL_AWAY");
            try {
                // With the table renamed, the token step fails and the trade answers 200200000.
                assertError("200200000", remote.process(request("LK0001", "MER_CODE", "M3")));
            } finally {
                // Restored in finally so later steps and tests see the table.
                db.execute("ALTER TABLE ACCOUNT_CONTROL_AWAY RENAME TO ACCOUNT_CONTROL");
            }
            // The same resource must go through within ten seconds, which it would not if the
            // failed trade still held its place.
            assertEquals(0, pool.submit(() -> remote.process(request("LK0001", "MER_CODE", "M3"))).get(10, TimeUnit.SECONDS).get("ACTION_RESULT"));
            pool.shutdown();
        } finally {
            // Removes the file, and the two folders only if this test made them.
            config.delete();
            if (madeFolder) {
                config.getParentFile().delete();
                config.getParentFile().getParentFile().delete();
            }
        }
    }

    @Test
    public void driversFailWhenTheServerIsGone() throws Exception {
        // Both drivers are set up while the server is still exported.
        RemoteProcessTest query = new RemoteProcessTest();
        query.setUp();
        CreateTerminalUserBindTest bind = new CreateTerminalUserBindTest();
        bind.setUp();
        RmiServiceExporter exporter = front.getBean(RmiServiceExporter.class);
        // Unexports the RMI service so the drivers find no server.
        exporter.destroy();
        ExecutorService pool = Executors.newSingleThreadExecutor();
        try {
            try {
                query.testTradeQuery();
                fail("RemoteProcessTest passed without its server");
            } catch (AssertionFailedError expected) {
            }
            try {
                // Runs on its own thread with a 20-second limit so a hanging call cannot stall the
                // suite; its failure arrives wrapped in ExecutionException.
                pool.submit(() -> { bind.testProcess(); return null; }).get(20, TimeUnit.SECONDS);
                fail("CreateTerminalUserBindTest passed without its server");
            } catch (ExecutionException expected) {
            }
        } finally {
            pool.shutdownNow();
            // Exports the service again for the other tests, which share this server.
            exporter.afterPropertiesSet();
        }
    }

    @Test
    public void mockFailsOnUnexpectedCall() {
        Mockery context = new Mockery();
        TransactionControllerRemote mock = TransactionControllerTestUtil.getObject(context);
        try {
            // heartbeat has no expectation set, so jMock rejects it with ExpectationError.
            mock.heartbeat();
            fail("the mock accepted an unexpected call");
        } catch (ExpectationError e) {
            // expected
        }
    }
}
