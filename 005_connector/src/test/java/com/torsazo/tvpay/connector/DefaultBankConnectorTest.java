/*
 * Tests DefaultBankConnector with handlers found on the test class path: routing by the METHOD
 * parameter, rule-based parameter checks, refusal of a handler that lacks a method, and running
 * init again when the handler folder changes. connector builds a connector over a bean factory
 * holding a HandlerJarMonitorListener for bank 001 and calls init, where the handlers are loaded.
 * request builds the parameter map, and assertRejected expects a ConnectorException with a given
 * code.
 */
package com.torsazo.tvpay.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import com.torsazo.tvpay.commons.directorymonitor.DirectoryMonitor;
import com.torsazo.tvpay.exception.business.ConnectorException;
import com.torsazo.tvpay.test.TestCompiler;

public class DefaultBankConnectorTest {

    static DefaultBankConnector connector() {
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        HandlerJarMonitorListener listener = new HandlerJarMonitorListener();
        listener.setBankCode("001");
        beans.registerSingleton("handlerJarMonitorListener", listener);
        DefaultBankConnector connector = new DefaultBankConnector();
        connector.setBeanFactory(beans);
        connector.init();
        return connector;
    }

    static Map<String, Object> request(String method, Object... keyValues) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("METHOD", method);
        params.put("BANK_CODE", "001");
        // keyValues alternates key and value; an odd count would throw on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    static void assertRejected(DefaultBankConnector connector, Map<String, Object> params, String code) {
        try {
            connector.process(params);
            fail("accepted " + params);
        } catch (ConnectorException e) {
            // A null expected code matches exceptions created without a code.
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void loadsHandlersAndRoutesByMethod() {
        DefaultBankConnector connector = connector();
        Map<String, Object> result = connector.process(request("echo", "NAME", "Ann"));
        assertEquals("echo Ann from bank 001", result.get("REPLY"));
        assertEquals("001", result.get("BANK_CODE"));

        // A skipped, empty or unknown method is refused, each with the same code.
        assertRejected(connector, request("skipped"), "1002");
        assertRejected(connector, request(""), "1002");
        assertRejected(connector, request("nosuch"), "1002");

        // The service list must be 64 characters with exactly two that are not 0: 1 at the last
        // position and A at index 61.
        String services = connector.getConnectorServiceList();
        assertEquals(64, services.length());
        assertEquals('1', services.charAt(63));
        assertEquals('A', services.charAt(61));
        assertEquals(2, services.replace("0", "").length());
    }

    @Test
    public void validatesHandlerParametersByRules() {
        DefaultBankConnector connector = connector();
        // AMOUNT must be present, a String and all digits: a missing value, the Integer 100 and
        // 12a are each refused with a null code.
        assertEquals("100", connector.process(request("pay", "AMOUNT", "100")).get("PAID"));
        assertRejected(connector, request("pay"), null);
        assertRejected(connector, request("pay", "AMOUNT", 100), null);
        assertRejected(connector, request("pay", "AMOUNT", "12a"), null);
    }

    @Test
    public void handlerWithoutMethodStopsInit() throws Exception {
        // Compiles a handler annotated with code 9 that inherits TestHandler; init is expected to
        // refuse it with code 10001.
        File classes = TestCompiler.compile(Collections.singletonMap("com.torsazo.tvpay.connector.handler.NoMethodHandler",
                "package com.torsazo.tvpay.connector.handler;\n"
                + "@com.torsazo.tvpay.connector.HandlerExtends(code = 9)\n"
                + "public class NoMethodHandler extends TestHandler {\n"
                + "  public java.util.Map<String, Object> process(java.util.Map<String, Object> p) { return p; }\n}\n"));
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // ClassesSearchToolkits scans through the thread context class loader, so swapping it here
        // makes the compiled handler visible; finally restores the loader for the other tests.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { classes.toURI().toURL() }, original));
        try {
            connector();
            fail("init accepted a handler without method");
        } catch (ConnectorException e) {
            assertEquals("10001", e.getErrorCode());
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @Test
    public void handlerFolderChangeRunsInitAgain() throws Exception {
        final AtomicInteger inits = new AtomicInteger();
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        // The factory holds a connector whose init only counts its calls, so the listener's effect
        // can be observed.
        beans.registerSingleton("bankConnector", new DefaultBankConnector() {
            public void init() {
                inits.incrementAndGet();
            }
        });
        HandlerJarMonitorListener listener = new HandlerJarMonitorListener();
        listener.setBeanFactory(beans);
        File folder = Files.createTempDirectory("handlers").toFile();
        // A monitor with interval 1 on an empty folder; writing a jar into it must reach the
        // listener and run init once.
        new DirectoryMonitor(listener, folder.getAbsolutePath(), 1).start();
        File jar = new File(folder, "handler.jar");
        // A one-byte file is enough, because the test only counts init calls.
        Files.write(jar.toPath(), new byte[] { 1 });
        for (int i = 0; i < 40 && inits.get() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, inits.get());
        // delete is called directly rather than through the monitor, and it is checked with no
        // wait, so a delete must run init before returning.
        listener.delete(jar.getAbsolutePath(), new Date());
        assertTrue(inits.get() == 2);
    }
}
