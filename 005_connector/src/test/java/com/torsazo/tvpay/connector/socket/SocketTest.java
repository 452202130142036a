/*
 * Runs the SocketServer simulator on daemon threads with a rule file and checks, through
 * SocketUtils, which reply each request gets. The checks include an empty reply, and a null result
 * when nothing listens. A third test serves three connections from an in-test ServerSocket to
 * check how the XML helpers return a multi-line GBK reply.
 */
package com.torsazo.tvpay.connector.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.Test;

public class SocketTest {

    /**
     * The second test listens on this port plus one, so both ports must be free.
     */
    static final int SIMULATOR_PORT = Integer.getInteger("test.simulator.port", 11126);

    @Test
    public void simulatorAnswersByRules() throws Exception {
        Thread server = new Thread(() -> SocketServer.main(new String[] { "TEST", String.valueOf(SIMULATOR_PORT), "GBK", "005_connector/rule.properties" }));
        // A daemon thread does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        String exact = null;
        // Polls up to 50 times, 100 ms apart, because the server may not be listening yet;
        // transfer gives null while no one accepts.
        for (int i = 0; i < 50 && exact == null; i++) {
            Thread.sleep(100);
            exact = SocketUtils.transfer("mytestkey1", "127.0.0.1", SIMULATOR_PORT, 5000);
        }
        assertEquals("<reply><code>0000</code><msg>exact match</msg></reply>", exact);
        assertEquals("<reply><code>0000</code><msg>contains speckey</msg></reply>",
                SocketUtils.transfer("come on, speckey", "127.0.0.1", SIMULATOR_PORT, 5000));
        // Text after the key gets an empty reply, and so does the null request below.
        assertEquals("", SocketUtils.transfer("mytestkey1 and more", "127.0.0.1", SIMULATOR_PORT, 5000, "GBK"));
        assertEquals("", SocketUtils.transfer(null, "127.0.0.1", SIMULATOR_PORT, 5000));

        // Binds a free loopback port and closes it at once, which leaves a port with nothing
        // listening.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int closedPort = closed.getLocalPort();
        closed.close();
        assertNull(SocketUtils.transfer("mytestkey1", "127.0.0.1", closedPort, 1000));
    }

    @Test
    public void framesMultibyteRequestsAndRepliesByByteLength() throws Exception {
        Properties rules = new Properties();
        rules.setProperty("in#付款", "<reply>付款成功</reply>");
        File ruleFile = File.createTempFile("rule", ".properties");
        try (OutputStream out = new FileOutputStream(ruleFile)) {
            rules.store(out, null);
        }
        // The first test's server keeps running on its daemon thread, so this test needs another
        // port.
        int port = SIMULATOR_PORT + 1;
        Thread server = new Thread(() -> SocketServer.main(new String[] { "TEST", String.valueOf(port), "GBK", ruleFile.getPath() }));
        server.setDaemon(true);
        server.start();
        String reply = null;
        for (int i = 0; i < 50 && reply == null; i++) {
            Thread.sleep(100);
            reply = SocketUtils.transfer("付款 100", "127.0.0.1", port, 3000);
        }
        assertEquals("<reply>付款成功</reply>", reply);
    }

    @Test
    public void exchangesXmlWithPeer() throws Exception {
        ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                // Accepts exactly three connections, one for each call below; each reply is
                // written and then the socket is closed.
                for (int i = 0; i < 3; i++) {
                    Socket s = peer.accept();
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[256];
                    // A single read of up to 256 bytes is taken as the whole request.
                    String request = new String(buf, 0, in.read(buf), "GBK");
                    OutputStream out = s.getOutputStream();
                    out.write(("<ok>" + request + "成功</ok>\nsecond line\n\nignored").getBytes("GBK"));
                    s.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        assertEquals("<ok><q/>成功</ok>\nsecond line\n\nignored", SocketUtils.transferXML("<q/>", "127.0.0.1", peer.getLocalPort(), 5000, "GBK"));
        // Unlike transferXML, which returns the reply whole, sendXmlMsg with a null encoding joins
        // the lines without newlines and stops at the first empty line.
        assertEquals("<ok><r/>成功</ok>second line", SocketUtils.sendXmlMsg("<r/>", "127.0.0.1", peer.getLocalPort(), 5000, null));
        // without an encoding the reply is read as GBK too
        assertEquals("<ok><s/>成功</ok>\nsecond line\n\nignored", SocketUtils.transferXML("<s/>", "127.0.0.1", peer.getLocalPort(), 5000));
        t.join();
        peer.close();
    }
}
