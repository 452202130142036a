/*
 * Starts the manager web app and a bank connector web app in Jetty against an in-memory H2
 * database, then drives the manager through an HttpInvoker proxy as remote callers do. The
 * server-side ConnectorManageServiceImpl bean is also fetched, so tests can read its group map
 * directly. The servers and database are static and shared, so data added by one test remains for
 * the next. Tests therefore use their own bank codes and group names, and restore the shared bank
 * 001 where they change it.
 */
package com.torsazo.tvpay.connector.manager.web.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

import com.torsazo.tvpay.connector.JettyLauncher;
import com.torsazo.tvpay.connector.manager.web.service.impl.ConnectorManageServiceImpl;
import com.torsazo.tvpay.domain.entity.ConnectorBankStatus;

/** The manager web app and bank connector web apps in Jetty, the manager called as its clients do. */
public class ConnectorManagerTest {

    /**
     * Each port can be set by a system property, and all three must be free.
     */
    static final int MANAGER_PORT = Integer.getInteger("test.manager.port", 18180);
    static final int CONNECTOR_PORT = Integer.getInteger("test.connector.port", 18181);
    static final int SECOND_CONNECTOR_PORT = Integer.getInteger("test.connector.port.2", 18182);
    /**
     * The group the started connectors are expected to register under.
     */
    static final String GROUP = "bankconnector-001";

    static Server manager;
    static Server connector;
    static ConnectorManageService client;
    static ConnectorManageServiceImpl impl;

    @BeforeClass
    public static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive until the JVM exits, rather than
        // closing it with its last connection.
        System.setProperty("manager.jdbc.url", "jdbc:h2:mem:manager;DB_CLOSE_DELAY=-1");
        // Set before the manager starts, so they are in place when its context is built.
        System.setProperty("manager.syncInterval", "300");
        manager = JettyLauncher.start(MANAGER_PORT, "/connectormanager", "006_service/src/main/webapp");
        HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
        proxy.setServiceUrl("http://127.0.0.1:" + MANAGER_PORT + "/connectormanager/ConnectorManageService");
        proxy.setServiceInterface(ConnectorManageService.class);
        // afterPropertiesSet must run before getObject, which otherwise has no proxy to return.
        proxy.afterPropertiesSet();
        client = (ConnectorManageService) proxy.getObject();
        // The manager servlet's context is stored under the servlet-context prefix plus its
        // servlet name, here "manager"; its bean is the same instance that remote calls reach.
        impl = ((WebApplicationContext) ((WebAppContext) manager.getHandler()).getServletContext()
                .getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "manager")).getBean(ConnectorManageServiceImpl.class);
        connector = startConnector(CONNECTOR_PORT);
        // Registration happens asynchronously, so setup waits for the connector to appear.
        waitFor(() -> client.getConnectors(GROUP).size() == 1);
    }

    static Server startConnector(int port) throws Exception {
        // These JVM-wide properties are rewritten on each call, so the port set here is the one in
        // force when this web app starts.
        System.setProperty("connector.port", String.valueOf(port));
        System.setProperty("connector.managerUrls", "http://127.0.0.1:" + MANAGER_PORT + "/connectormanager");
        System.setProperty("connector.retryInterval", "200");
        return JettyLauncher.start(port, "/bankconnector", "005_connector/src/main/webapp");
    }

    @AfterClass
    public static void stop() throws Exception {
        connector.stop();
        manager.stop();
        // the manager's sync thread ends with its context
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getClass().getName().endsWith("SynchonizedConnectorThread")));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Makes up to 100 checks 100 ms apart, about ten seconds in all. The final assert makes a
        // timeout fail the test, and an exception from the condition propagates.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * connectorName picks the group, METHOD picks the echo handler, and NAME feeds its reply text.
     */
    static Map<String, Object> request(String group, String bankCode) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("connectorName", group);
        params.put("METHOD", "echo");
        params.put("BANK_CODE", bankCode);
        params.put("NAME", "Ann");
        return params;
    }

    static ConnectorEntity entity(String name, String port, String bankCode, String serviceList) {
        ConnectorEntity ce = new ConnectorEntity(null, name, "127.0.0.1", port, "svc", serviceList);
        ce.setBankCode(bankCode);
        ce.setBankName("Bank " + bankCode);
        return ce;
    }

    @Test
    public void connectorRegistersAndServesThroughProcess() throws Exception {
        // This is the connector started in setup, which registered on its own.
        ConnectorEntity ce = client.getConnectors(GROUP).get(0);
        assertTrue(client.listConnectorNames().contains(GROUP));
        assertEquals(ce.getUriString(), client.getConnector(ce.getId()).getUriString());
        // The URI is built from the connector's host, port and context path.
        assertEquals("http://127.0.0.1:" + CONNECTOR_PORT + "/bankconnector/remote/SpringHttpService", ce.getUriString());
        assertEquals(ce.getServiceList(), client.getConnectorSupportServiceList("001"));
        assertTrue(client.listConnectors().size() >= 1);

        // The bank must exist with status 0 before process routes requests to it.
        client.addBank("001", "Test Bank", "test");
        assertEquals("echo Ann from bank 001", client.process(request(GROUP, "001")).get("REPLY"));
        // An unknown group yields null instead of an exception.
        assertNull(client.process(request("no-such-group", "001")));
        client.editBankState("001", 1);
        assertNull(client.process(request(GROUP, "001")));
        // Restored because other tests also route through bank 001.
        client.editBankState("001", 0);
    }

    @Test
    public void failsOverToLiveConnectorOfGroup() throws Exception {
        // Adding 001 again does no harm, whether or not another test already added it.
        client.addBank("001", "Test Bank", "test");
        Server second = startConnector(SECOND_CONNECTOR_PORT);
        try {
            waitFor(() -> client.getConnectors(GROUP).size() == 2);
            waitFor(() -> impl.getConnectorGroupMap().get(GROUP).getConnectors().stream()
                    .anyMatch(ce -> ce.getConnectorPort().equals(String.valueOf(SECOND_CONNECTOR_PORT))));
            ((NetworkConnector) second.getConnectors()[0]).close();
            // The second connector's listener is now closed while its app stays deployed, and four
            // calls in a row must all reach the live one.
            for (int i = 0; i < 4; i++) {
                assertEquals("echo Ann from bank 001", client.process(request(GROUP, "001")).get("REPLY"));
            }
            // A status check then marks the unreachable connector closed and the live one open.
            client.checkServiceStatus();
            for (ConnectorEntity ce : impl.getConnectorGroupMap().get(GROUP).getConnectors()) {
                int expected = ce.getConnectorPort().equals(String.valueOf(SECOND_CONNECTOR_PORT)) ? ConnectorEntity.STATE_CLOSE : ConnectorEntity.STATE_OPEN;
                assertEquals(ce.getUriString(), expected, ce.getState());
            }
        } finally {
            second.stop();
        }
        // Stopping the second connector removes its registration.
        waitFor(() -> client.getConnectors(GROUP).size() == 1);
    }

    @Test
    public void addsManuallyAddsDeletesAndUpdatesConnectors() throws Exception {
        long id = client.addConnector(entity("group-a", "9001", "010", "0001"));
        assertTrue(id > 0);
        // Re-adding the same entity returns the existing id instead of creating a second row.
        assertEquals(id, client.addConnector(entity("group-a", "9001", "010", "0001")));
        assertEquals(1, client.getConnectors("group-a").size());

        client.updateConnectorState(String.valueOf(id), ConnectorEntity.STATE_CLOSE);
        assertEquals(ConnectorEntity.STATE_CLOSE, client.getConnector(String.valueOf(id)).getState());

        client.deleteConnector(String.valueOf(id));
        assertNull(client.getConnector(String.valueOf(id)));

        // A group with one connector is dropped from the map when that connector is deleted.
        long single = client.addConnector(entity("group-b", "9002", "010", "0001"));
        assertTrue(impl.getConnectorGroupMap().containsKey("group-b"));
        client.deleteConnector(String.valueOf(single));
        assertFalse(impl.getConnectorGroupMap().containsKey("group-b"));

        // a connector whose beans cannot be set up is not listed, and its group can still be tested
        long bad = client.addConnector(new ConnectorEntity(null, "group-bad", "bad host", "9004", "svc", "0001"));
        // The group is still created, with an empty list.
        assertTrue(impl.getConnectorGroupMap().get("group-bad").getConnectors().isEmpty());
        // Must not throw, although the group has no usable connector.
        impl.checkServiceStatus();
        client.deleteConnector(String.valueOf(bad));

        // an unregistered connector is asked to register itself
        ConnectorEntity registered = client.getConnectors(GROUP).get(0);
        client.deleteConnector(registered.getId());
        assertEquals(0, client.getConnectors(GROUP).size());
        // The connector re-registers after this call, which the wait below observes.
        client.manualAddConnector(registered);
        waitFor(() -> client.getConnectors(GROUP).size() == 1);
    }

    @Test
    public void deprecatedRegistAndUnregistMaps() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("name", "old-style");
        params.put("connectorHost", "127.0.0.1");
        params.put("connectorPort", "9100");
        params.put("serviceName", "svc");
        // The old-style map uses different keys, such as _serviceList.
        params.put("_serviceList", "01");
        Map<String, Object> ok = client.regist(params);
        assertEquals("ok", ok.get("result"));
        // A second registration with the same parameters gives a desc and no result.
        assertNotNull(client.regist(params).get("desc"));
        assertNull(client.regist(params).get("result"));
        // A port that is not a number fails.
        params.put("connectorPort", "not a port");
        assertEquals("failed", client.regist(params).get("result"));

        Map<String, Object> uid = new HashMap<String, Object>();
        uid.put("uid", String.valueOf(ok.get("uid")));
        assertEquals("ok", client.unRegist(uid).get("result"));
        // The same uid a second time fails, and so does a uid that is not a string.
        assertEquals("failed", client.unRegist(uid).get("result"));
        uid.put("uid", 5);
        assertEquals("failed", client.unRegist(uid).get("result"));
    }

    /** The B banks in display order; every bank's SORT_NO runs 1..n in that order. */
    static List<String> bankOrder() {
        List<String> codes = new ArrayList<String>();
        List<ConnectorBankStatus> banks = client.getBankListOrder();
        for (int i = 0; i < banks.size(); i++) {
            // This is asserted over every bank, so the banks of other tests must keep the
            // numbering too.
            assertEquals(i + 1, (int) banks.get(i).getSortNo());
            if (banks.get(i).getBankCode().startsWith("B")) {
                codes.add(banks.get(i).getBankCode());
            }
        }
        return codes;
    }

    @Test
    public void keepsBanksInOrder() {
        client.addBank("B1", "one", "");
        client.addBank("B2", "two", "");
        // A repeated code is ignored, which leaves a single B2.
        client.addBank("B2", "again", "");
        client.addBank("B3", "three", "");
        client.addBank("B4", "four", "");
        assertEquals(Arrays.asList("B1", "B2", "B3", "B4"), bankOrder());
        client.deleteBank("B2");
        assertEquals(Arrays.asList("B1", "B3", "B4"), bankOrder());
        // up swaps a bank with the one before it, so B1, B3, B4 becomes B1, B4, B3.
        client.editBankOrder("B4", "up");
        assertEquals(Arrays.asList("B1", "B4", "B3"), bankOrder());
        // down swaps a bank with the one after it, so B1, B4, B3 becomes B4, B1, B3.
        client.editBankOrder("B1", "down");
        assertEquals(Arrays.asList("B4", "B1", "B3"), bankOrder());
        // Neither call changes the B order asserted below.
        client.editBankOrder("B3", "down");
        client.editBankOrder("B3", "sideways");
        assertEquals(Arrays.asList("B4", "B1", "B3"), bankOrder());
        // Only the named bank's status changes.
        client.editBankState("B1", 1);
        for (ConnectorBankStatus bank : client.getBankListOrder()) {
            assertEquals(bank.getBankCode(), bank.getBankCode().equals("B1") ? 1 : 0, (int) bank.getStatus());
        }
        // Removes the B banks so that later order checks see none.
        for (String code : new String[] { "B1", "B3", "B4" }) {
            client.deleteBank(code);
        }
    }

    /**
     * Keeps only the S codes, in the order returned.
     */
    static List<String> banks(List<Map<String, Object>> supported) {
        List<String> codes = new ArrayList<String>();
        for (Map<String, Object> m : supported) {
            if (((String) m.get("bankCode")).startsWith("S")) {
                codes.add((String) m.get("bankCode"));
            }
        }
        return codes;
    }

    @Test
    public void listsBanksSupportingServices() {
        client.addBank("S1", "s1", "");
        client.addBank("S2", "s2", "");
        client.addBank("S3", "s3", "");
        client.addBank("S4", "s4", "");
        // S4's list matches, yet S4 is disabled, and no assertion below returns it.
        client.editBankState("S4", 1);
        client.addConnector(entity("group-s1", "9201", "S1", "0110"));
        client.addConnector(entity("group-s2", "9202", "S2", "1000"));
        client.addConnector(entity("group-s3", "9203", "S3", "01100"));
        client.addConnector(entity("group-s4", "9204", "S4", "0110"));

        // S3's five-character list answers only the five-character pattern at the end.
        assertEquals(Arrays.asList("S1"), banks(client.getSupportServiceBankConnectors("0110")));
        assertEquals(Arrays.asList("S1", "S2"), banks(client.getSupportServiceBankConnectors("0*00")));
        assertEquals(Arrays.asList("S2"), banks(client.getSupportServiceBankConnectors("A000")));
        // An all-zero pattern returns S1 and S2 here, but no bank from the any-service query.
        assertEquals(Arrays.asList("S1", "S2"), banks(client.getSupportServiceBankConnectors("0000")));
        assertEquals(Arrays.asList(), banks(client.getSupportServiceBankConnectors("1100")));

        assertEquals(Arrays.asList("S1", "S2"), banks(client.getSupportAnyServiceBankConnectors("1100")));
        assertEquals(Arrays.asList("S1"), banks(client.getSupportAnyServiceBankConnectors("0011")));
        assertEquals(Arrays.asList(), banks(client.getSupportAnyServiceBankConnectors("0000")));
        assertEquals(Arrays.asList("S3"), banks(client.getSupportAnyServiceBankConnectors("0*000")));
    }

    @Test
    public void syncThreadFollowsRegistrationTable() throws Exception {
        // The service under impl writes to the registration table directly, without going through
        // addConnector.
        ConnectorRegistStatusService table = impl.getConnectorRegistStatusService();
        long id = table.registConnector("group-sync", "group-sync", "127.0.0.1", "9300", "svc", "020", "Bank 020", "01", "http://127.0.0.1:9300/svc/remote/SpringHttpService");
        // Only the sync thread can bring this row into the group map, so this wait shows that it
        // ran.
        waitFor(() -> impl.getConnectorGroupMap().containsKey("group-sync")
                && impl.getConnectorGroupMap().get("group-sync").getConnectors().size() == 1);
        table.unregistConnector(String.valueOf(id));
        // After the row is removed, the group stays in the map with no connectors; get would throw
        // here if the key were gone.
        waitFor(() -> impl.getConnectorGroupMap().get("group-sync").getConnectors().isEmpty());
    }
}
