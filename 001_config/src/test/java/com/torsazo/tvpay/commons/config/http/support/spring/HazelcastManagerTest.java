package com.torsazo.tvpay.commons.config.http.support.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class HazelcastManagerTest {

    @Test
    public void startsMemberFromConfigFileAndKeepsValues() throws Exception {
        File config = File.createTempFile("hazelcast", ".xml");
        config.deleteOnExit();
        // The test.hazelcast.port system property can move the port when 15701 is taken; with
        // auto-increment off, a busy port is not skipped.
        int port = Integer.getInteger("test.hazelcast.port", 15701);
        Files.write(config.toPath(), ("<hazelcast><network><port auto-increment=\"false\">" + port + "</port>"
                + "<join><multicast enabled=\"false\"/><tcp-ip enabled=\"true\"><interface>127.0.0.1</interface></tcp-ip></join>"
                + "<interfaces enabled=\"true\"><interface>127.0.0.1</interface></interfaces></network></hazelcast>").getBytes());
        HazelcastManager manager = new HazelcastManager();
        manager.setHazelcastConfig(config.getAbsolutePath());
        // afterPropertiesSet runs only after the config path is set, and every map, queue and
        // address call in the test comes after it.
        manager.afterPropertiesSet();
        try {
            manager.getMap("m").put("k", "v");
            assertEquals("v", manager.<String, String>getMap("m").get("k"));
            manager.<String>getQueue("q").offer("first");
            assertEquals("first", manager.<String>getQueue("q").poll());
            assertEquals("127.0.0.1:" + port, manager.getHazelcastAddress());
            assertTrue(manager.getHazelcastInstance().getLifecycleService().isRunning());
        } finally {
            // Stopping in finally frees the fixed port even when an assertion above fails; the
            // check after the block then expects the lifecycle to report not running.
            manager.destory();
        }
        assertFalse(manager.getHazelcastInstance().getLifecycleService().isRunning());
    }
}
