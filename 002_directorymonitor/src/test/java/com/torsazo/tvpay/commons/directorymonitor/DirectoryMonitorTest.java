/*
 * Exercises DirectoryMonitor against real temporary folders. The first test records listener
 * callbacks as short strings while files are added, back-dated and deleted inside a subfolder. The
 * second checks that stop ends the monitor thread, that a watchdog placed into the monitor
 * restarts a dead thread, and that stop also ends the watchdog. Both tests poll instead of
 * sleeping a fixed time, because the monitor scans on its own thread, here with interval argument
 * 1.
 */
package com.torsazo.tvpay.commons.directorymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class DirectoryMonitorTest {

    @Test
    public void reportsAddedUpdatedAndDeletedFilesInTree() throws Exception {
        File dir = Files.createTempDirectory("monitor").toFile();
        File sub = new File(dir, "sub");
        sub.mkdir();
        File existing = new File(sub, "existing.txt");
        Files.write(existing.toPath(), "x".getBytes());
        // A copy-on-write list is used because callbacks arrive on the monitor thread while the
        // test thread reads the list.
        final List<String> events = new CopyOnWriteArrayList<String>();
        DirectoryMonitor monitor = new DirectoryMonitor(new MonitorListener() {
            public void add(String fileName, Date modifiedDate) { events.add("add " + new File(fileName).getName()); }
            public void update(String fileName, Date modifiedDate) { events.add("update " + new File(fileName).getName()); }
            public void delete(String fileName, Date modifiedDate) { events.add("delete " + new File(fileName).getName()); }
        }, dir.getAbsolutePath(), 1);
        monitor.start();

        File added = new File(sub, "added.txt");
        Files.write(added.toPath(), "y".getBytes());
        waitFor(events, "add added.txt");
        // The file that existed before start must not produce an add, so exactly one event is
        // expected at this point.
        assertEquals(1, events.size());

        // Moving the timestamp back one minute changes the modification time without touching the
        // content, and the monitor must report that as an update.
        existing.setLastModified(existing.lastModified() - 60000);
        waitFor(events, "update existing.txt");
        added.delete();
        waitFor(events, "delete added.txt");
        // Three events in all means no change was reported twice.
        assertEquals(3, events.size());
    }

    @Test
    public void stopsForGoodAndWatchdogRestartsDeadMonitor() throws Exception {
        File dir = Files.createTempDirectory("monitor").toFile();
        DirectoryMonitor monitor = new DirectoryMonitor(dir.getAbsolutePath(), 1);
        monitor.start();
        monitor.stop();
        // Three seconds gives the monitor time to notice stop; the assertion accepts either a
        // cleared thread reference or a finished thread.
        Thread.sleep(3000);
        assertTrue(monitor.getMonitorThread() == null || !monitor.getMonitorThread().isAlive());

        // the monitor's own watchdog finds its thread dead and starts it again
        DirectoryMonitorWatchDog dog = new DirectoryMonitorWatchDog(monitor, 10);
        // Reflection places the watchdog in the private _dmWatchDog field so that stop on the
        // monitor also reaches this dog, as the final assertion expects.
        Field field = DirectoryMonitor.class.getDeclaredField("_dmWatchDog");
        field.setAccessible(true);
        field.set(monitor, dog);
        dog.start();
        // Polls up to 50 times every 100 ms, about five seconds, for the watchdog with interval 10
        // to restart the monitor thread.
        for (int i = 0; i < 50 && (monitor.getMonitorThread() == null || !monitor.getMonitorThread().isAlive()); i++) {
            Thread.sleep(100);
        }
        assertTrue(monitor.getMonitorThread() != null && monitor.getMonitorThread().isAlive());
        assertTrue(dog.getDogThread().isAlive());
        monitor.stop();
        // The dog thread is checked right after stop with no wait, so stop has to end it before
        // returning.
        assertFalse(dog.getDogThread().isAlive());
    }

    /**
     * Polls every 100 ms for up to 50 tries, about five seconds, then fails with the whole event
     * list in the message if the event never came.
     */
    private static void waitFor(List<String> events, String event) throws InterruptedException {
        for (int i = 0; i < 50 && !events.contains(event); i++) {
            Thread.sleep(100);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }
}
