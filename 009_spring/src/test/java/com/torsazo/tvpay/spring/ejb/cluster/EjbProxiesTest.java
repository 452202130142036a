/*
 * Runs the project's EJB and cluster proxies against real RMI registries on local ports and
 * against in-process services. Server exports one Echo in its own registry and must be stopped to
 * free its port; named() builds Echos whose answers show which server replied; each test stops
 * what it started in finally. The tests check a single retry after NoSuchEJBException, round-robin
 * alternation, removal of a failing service, that application exceptions pass through without
 * removal, and that a restarted server or an ended detector thread is seen within bounded waits.
 */
package com.torsazo.tvpay.spring.ejb.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.NoSuchEJBException;

import org.junit.Test;
import org.springframework.remoting.rmi.RmiServiceExporter;

import com.torsazo.tvpay.spring.ejb.RemoteStatelessSessionProxyFactoryBean;

public class EjbProxiesTest {

    /**
     * System properties test.rmi.port.a, b and c move the ports when the defaults are taken; the
     * cluster test needs A and B distinct.
     */
    static final int PORT_A = Integer.getInteger("test.rmi.port.a", 13701);
    static final int PORT_B = Integer.getInteger("test.rmi.port.b", 13702);
    static final int PORT_C = Integer.getInteger("test.rmi.port.c", 13703);

    /** An RMI registry on its own port with one exported Echo; stop() closes the port. */
    static class Server {
        final Registry registry;
        final RmiServiceExporter exporter = new RmiServiceExporter();

        Server(Echo echo, int port) throws Exception {
            registry = createRegistry(port);
            exporter.setService(echo);
            exporter.setServiceInterface(Echo.class);
            exporter.setServiceName("Echo");
            exporter.setRegistry(registry);
            // Spring's afterPropertiesSet exports the service and binds it as "Echo" in this
            // registry; without it nothing is reachable.
            exporter.afterPropertiesSet();
        }

        /** A stopped registry's port is closed by RMI a moment later, so a restart may wait for it. */
        static Registry createRegistry(int port) throws Exception {
            // Up to 21 attempts, 100 ms apart (about 2 s in all); the ExportException of the last
            // attempt is rethrown.
            for (int i = 0;; i++) {
                try {
                    return LocateRegistry.createRegistry(port);
                } catch (java.rmi.server.ExportException e) {
                    if (i == 20) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }

        void stop() throws Exception {
            // Destroying the exporter unbinds and unexports the service first; the registry is
            // then force-unexported so a later Server can take the port again.
            exporter.destroy();
            UnicastRemoteObject.unexportObject(registry, true);
        }
    }

    /** Answers s@name; refuses "bad" with an application exception that has no cause. */
    static Echo named(final String name) {
        // Echo has one abstract method, so a lambda fits, and IllegalArgumentException is
        // unchecked, so it can be thrown though foo declares only RemoteException.
        return s -> {
            if ("bad".equals(s)) {
                throw new IllegalArgumentException("bad input");
            }
            return s + "@" + name;
        };
    }

    static void assertRefusesBadInput(Echo echo) throws Exception {
        try {
            echo.foo("bad");
            // fail throws an AssertionError, which the catch below does not take, so accepting
            // "bad" fails the test.
            fail("bad input accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void slsbProxyRetriesOnceAfterNoSuchEjb() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // Only the first call throws NoSuchEJBException; calls counts every call that reached the
        // server.
        Server server = new Server(s -> {
            if (calls.incrementAndGet() == 1) {
                throw new NoSuchEJBException("gone");
            }
            return s + "@a";
        }, PORT_C);
        try {
            RemoteStatelessSessionProxyFactoryBean factory = new RemoteStatelessSessionProxyFactoryBean();
            factory.setJndiName("Echo");
            Properties env = new Properties();
            env.setProperty("java.naming.factory.initial", "com.sun.enterprise.naming.SerialInitContextFactory");
            env.setProperty("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
            env.setProperty("org.omg.CORBA.ORBInitialPort", String.valueOf(PORT_C));
            factory.setJndiEnvironment(env);
            factory.setBusinessInterface(Echo.class);
            factory.afterPropertiesSet();
            Echo echo = (Echo) factory.getObject();
            assertEquals("x@a", echo.foo("x"));
            // Two calls in all, the failed one and one retry, and the caller sees only the second
            // answer.
            assertEquals(2, calls.get());
        } finally {
            server.stop();
        }
    }

    @Test
    public void clusterProxyAlternatesDropsStoppedServerAndTakesItBack() throws Exception {
        Server a = new Server(named("a"), PORT_A);
        Server b = new Server(named("b"), PORT_B);
        DefaultEjbClusterInvokeProxy cluster = new DefaultEjbClusterInvokeProxy();
        // A comma-separated list of host:port entries, one per server.
        cluster.setServiceUrl("127.0.0.1:" + PORT_A + ",127.0.0.1:" + PORT_B);
        cluster.setServiceName("Echo");
        cluster.setProxyInterface(Echo.class);
        // The 1 s wait after stopping b and the up to 5 s of polling after restarting it are
        // several times this 200.
        cluster.setCheckInterval(200);
        cluster.afterPropertiesSet();
        try {
            Echo echo = (Echo) cluster.getObject();
            // an application exception reaches the caller, and its server stays in the list
            assertRefusesBadInput(echo);
            assertRefusesBadInput(echo);
            // Comparing sets ignores which answer came first; it holds only if two consecutive
            // calls reached different servers.
            assertEquals(new HashSet<String>(Arrays.asList("x@a", "x@b")), new HashSet<String>(Arrays.asList(echo.foo("x"), echo.foo("x"))));

            b.stop();
            Thread.sleep(1000);
            // Four calls in a row all answer from a, so the stopped b is no longer chosen.
            for (int i = 0; i < 4; i++) {
                assertEquals("x@a", echo.foo("x"));
            }

            // createRegistry may wait here for the stopped registry's port to close.
            b = new Server(named("b"), PORT_B);
            Set<String> seen = new HashSet<String>();
            // Polls every 100 ms, at most 50 times, until both servers have answered, so b has
            // about 5 s to be taken back.
            for (int i = 0; i < 50 && seen.size() < 2; i++) {
                Thread.sleep(100);
                seen.add(echo.foo("x"));
            }
            assertEquals(new HashSet<String>(Arrays.asList("x@a", "x@b")), seen);
        } finally {
            // The cluster proxy is destroyed before the servers stop; b is by now the restarted
            // server, since the variable was reassigned.
            cluster.destroy();
            a.stop();
            b.stop();
        }
    }

    @Test
    public void simulateProxyAlternatesAndSetsAsideUnmarshalFailures() throws Exception {
        SimulateClusterInvokeProxy simulate = new SimulateClusterInvokeProxy();
        // UnmarshalException is a RemoteException, thrown on every call.
        Echo broken = s -> {
            throw new UnmarshalException("broken");
        };
        // Turns go 1, broken, 2 in this order, which the expected answers below follow.
        simulate.setServiceList(new ArrayList<Object>(Arrays.asList(named("1"), broken, named("2"))));
        simulate.setProxyInterface(Echo.class);
        simulate.afterPropertiesSet();
        try {
            Echo echo = (Echo) simulate.getObject();
            assertEquals("x@1", echo.foo("x"));
            // the broken service's turn: it is set aside and the call goes on to the first live one
            assertEquals("x@1", echo.foo("x"));
            // With the broken service gone, turns go on to 2 and then wrap back to 1.
            assertEquals("x@2", echo.foo("x"));
            assertEquals("x@1", echo.foo("x"));
            // The list kept only the two live services.
            assertEquals(2, simulate.getServiceList().size());
            assertTrue(!simulate.getServiceList().contains(broken));
            assertRefusesBadInput(echo);
            // An application exception leaves the service that threw it in the list.
            assertEquals(2, simulate.getServiceList().size());
        } finally {
            simulate.destroy();
        }
        // destroy ends the dead service detector
        for (int i = 0; i < 50 && detectorAlive(); i++) {
            Thread.sleep(100);
        }
        // The detector gets up to about 5 s (50 polls of 100 ms) to end after destroy.
        assertFalse(detectorAlive());
    }

    /**
     * Searches every thread of this JVM for a live one with the detector's name.
     */
    static boolean detectorAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DeadServiceListDetectThread-Gateway") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
