/*
 * Tests how DefaultBankConnector registers with connector managers over HTTP, using a FakeManager
 * built on the JDK HttpServer. The first test lists a closed manager URL before the fake, gets one
 * refusal and then an acceptance carrying id 7, and then follows unRegist and reRegist. The second
 * starts the real web app in Jetty, configured through system properties, and calls it through a
 * Spring HTTP invoker proxy. The fake records posts in arrival order, so an index into posts names
 * a specific call.
 */
package com.torsazo.tvpay.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.Test;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

import com.sun.net.httpserver.HttpServer;

public class ConnectorRegistrationTest {

    /**
     * The ports come from system properties so they can be moved; CLOSED_PORT is expected to have
     * no listener.
     */
    static final int MANAGER_PORT = Integer.getInteger("test.manager.port", 18180);
    static final int CLOSED_PORT = Integer.getInteger("test.closed.port", 18189);
    static final int CONNECTOR_PORT = Integer.getInteger("test.connector.port", 18181);

    /** Plays the manager's /connectorRegist: answers FAILED first, then OK|7, and keeps each post. */
    static class FakeManager {
        /**
         * Written on the server's handler thread and read by the test thread, so a copy-on-write
         * list is used.
         */
        final List<Map<String, String>> posts = new CopyOnWriteArrayList<Map<String, String>>();
        final HttpServer server;

        FakeManager() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", MANAGER_PORT), 0);
            server.createContext("/connectorRegist", exchange -> {
                Map<String, String> post = form(exchange.getRequestBody());
                // The query string, such as method=regist, is stored under the key method so the
                // kind of call can be asserted.
                post.put("method", exchange.getRequestURI().getQuery());
                posts.add(post);
                // The answer depends on the count: the first post to this manager gets FAILED and
                // every later one gets OK|7, so the connector must retry once before it is
                // accepted with id 7.
                byte[] body = (posts.size() == 1 ? "FAILED" : "OK|7").getBytes();
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            });
            server.start();
        }

        /**
         * Waits up to 100 times 100 ms for at least count posts and returns the count-th post,
         * counting from 1.
         */
        Map<String, String> waitForPost(int count) throws InterruptedException {
            for (int i = 0; i < 100 && posts.size() < count; i++) {
                Thread.sleep(100);
            }
            assertTrue("posts: " + posts, posts.size() >= count);
            return posts.get(count - 1);
        }
    }

    /**
     * Parses a URL-encoded body into a map; a pair without = maps to an empty string, and a
     * repeated key keeps its last value.
     */
    static Map<String, String> form(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return values;
    }

    @Test
    public void registersUntilAcceptedUnregistersAndReregistersOnNotice() throws Exception {
        FakeManager manager = new FakeManager();
        try {
            DefaultBankConnector connector = DefaultBankConnectorTest.connector();
            connector.setName("c1");
            connector.setConnectorHost("127.0.0.1");
            connector.setConnectorPort(9000);
            connector.setServiceName("bank");
            connector.setBankCode("001");
            connector.setBankName("Test Bank");
            // The closed manager comes first in the list, so the fake is reached only after that
            // attempt fails.
            connector.setConnectorManagerUrls("http://127.0.0.1:" + CLOSED_PORT + ",http://127.0.0.1:" + MANAGER_PORT);
            // A 100 ms retry interval keeps the retry after FAILED well within the wait.
            connector.setRetryInterval(100);
            connector.regist();
            // The second post is the retry that the fake accepts; the first one received FAILED.
            Map<String, String> post = manager.waitForPost(2);
            assertEquals("method=regist", post.get("method"));
            assertEquals("c1", post.get("connectorName"));
            assertEquals("9000", post.get("connectorPort"));
            assertEquals(connector.getConnectorServiceList(), post.get("serviceList"));
            // The id arrives after the accepted reply is handled, so it is polled for about one
            // second.
            for (int i = 0; i < 20 && !"7".equals(connector.getConnectorId()); i++) {
                Thread.sleep(50);
            }
            assertEquals("7", connector.getConnectorId());

            connector.unRegist();
            // Index 2 is read right after the call with no wait, so unRegist is expected to post
            // before returning and to send the id 7 it received.
            assertEquals("method=unRegist", manager.posts.get(2).get("method"));
            assertEquals("7", manager.posts.get(2).get("connectorId"));

            Map<String, Object> notice = new HashMap<String, Object>();
            notice.put("SERVER_HOST", "127.0.0.1");
            notice.put("SERVER_PORT", "9001");
            notice.put("SERVICE_NAME", "bank");
            notice.put("BANK_CODE", "001");
            notice.put("BANK_NAME", "Test Bank");
            notice.put("CONNECTOR_NAME", "c1");
            notice.put("SERVICE_LIST", "01");
            // The notice names port 9001 while the connector uses 9000; the test expects no post
            // for it, so the count stays at three.
            connector.reRegist(notice);
            assertEquals(3, manager.posts.size());
            notice.put("SERVER_PORT", "9000");
            // The same notice with the matching port triggers a new regist, which carries the
            // notice's SERVICE_LIST 01.
            connector.reRegist(notice);
            assertEquals("01", manager.posts.get(3).get("serviceList"));
            assertEquals("method=regist", manager.posts.get(3).get("method"));
        } finally {
            manager.server.stop(0);
        }
    }

    @Test
    public void webAppServesConnectorOverHttpInvokerAndRegistersItsContextPath() throws Exception {
        FakeManager manager = new FakeManager();
        System.setProperty("connector.port", String.valueOf(CONNECTOR_PORT));
        // With connector.serviceName empty, the test expects the context path /bankconnector to be
        // registered as serviceName.
        System.setProperty("connector.serviceName", "");
        System.setProperty("connector.managerUrls", "http://127.0.0.1:" + MANAGER_PORT);
        System.setProperty("connector.retryInterval", "100");
        System.setProperty("connector.handlerPath", Files.createTempDirectory("handlers").toString());
        // The web app folder is a relative path, so the test must run from the folder that
        // contains 005_connector.
        Server jetty = JettyLauncher.start(CONNECTOR_PORT, "/bankconnector", "005_connector/src/main/webapp");
        try {
            assertEquals("/bankconnector", manager.waitForPost(2).get("serviceName"));
            HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
            // The web app is expected to export ClusterConnector at remote/SpringHttpService under
            // its context path.
            proxy.setServiceUrl("http://127.0.0.1:" + CONNECTOR_PORT + "/bankconnector/remote/SpringHttpService");
            proxy.setServiceInterface(ClusterConnector.class);
            proxy.afterPropertiesSet();
            ClusterConnector remote = (ClusterConnector) proxy.getObject();
            assertTrue(remote.heartbeat());
            assertEquals("echo Bob from bank 001", remote.process(DefaultBankConnectorTest.request("echo", "NAME", "Bob")).get("REPLY"));
        } finally {
            jetty.stop();
            manager.server.stop(0);
            // Clears every property set above so later tests in the same JVM do not inherit them.
            for (String key : new String[] { "port", "serviceName", "managerUrls", "retryInterval", "handlerPath" }) {
                System.clearProperty("connector." + key);
            }
        }
    }
}
