/*
 * Checks LocalhostUtil and NetworkCheckUtil. It extracts a MAC address from the output of a given
 * command for a given OS name, compares the local address lookup with InetAddress, and probes a
 * TCP port first while a socket listens and again after it is closed.
 */
package com.torsazo.tvpay.commons.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class NetworkUtilTest {

    @Test
    public void readsMacFromCommandOutput() {
        // The commands are echo lines, so parsing is tested without real interfaces: on linux the
        // value after HWaddr is taken, on a windows name the value after Physical Address, and the
        // result is null when the marker is absent or the command cannot run.
        assertEquals("00:11:22:33:44:55", LocalhostUtil.getLocalMac("linux", "echo eth0 HWaddr 00:11:22:33:44:55"));
        assertNull(LocalhostUtil.getLocalMac("linux", "echo eth0 inet 127.0.0.1"));
        assertEquals("00-11-22-33-44-55", LocalhostUtil.getLocalMac("windows 10", "echo Physical Address. . . : 00-11-22-33-44-55"));
        assertNull(LocalhostUtil.getLocalMac("linux", "/no/such/command"));
    }

    @Test
    public void readsLocalAddresses() throws Exception {
        // Clears cached values so getLocalIp is computed afresh for the comparison.
        LocalhostUtil.cleanCache();
        assertEquals(InetAddress.getLocalHost().getHostAddress(), LocalhostUtil.getLocalIp());
        String[] ips = LocalhostUtil.getAllIps();
        // getAllIps may return null; when it does not, loopback must be left out and the first
        // entry must resolve.
        if (ips != null) {
            assertFalse(Arrays.asList(ips).contains("127.0.0.1"));
            assertNotNull(InetAddress.getByName(ips[0]));
        }
    }

    @Test
    public void checksHostPort() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = server.getLocalPort();
        assertTrue(NetworkCheckUtil.checkHostPort("127.0.0.1", port));
        server.close();
        assertFalse(NetworkCheckUtil.checkHostPort("127.0.0.1", port));
    }
}
