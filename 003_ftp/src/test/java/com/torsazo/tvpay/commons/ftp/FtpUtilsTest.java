package com.torsazo.tvpay.commons.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FtpUtilsTest {

    static final String HOST = "127.0.0.1";
    /**
     * The port comes from the test.ftp.port system property, with 2121 as the default, so a busy
     * port can be swapped.
     */
    static final int PORT = Integer.getInteger("test.ftp.port", 2121);
    static FtpServer server;
    /**
     * Server-side root folder; the test reads uploaded files from here directly and does not
     * download them again.
     */
    static File home;
    /**
     * This is an instance field and JUnit creates a new instance per test method, so each test
     * gets its own local folder.
     */
    File local;

    @BeforeClass
    public static void startServer() throws Exception {
        home = Files.createTempDirectory("ftphome").toFile();
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The clear-text encryptor stores and compares the password exactly as given.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission the user could log in, but uploads and directory creation would
        // be refused.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(PORT);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(HOST);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private File localFile(String name, String content) throws Exception {
        // The folder is created on first use and then reused, so all files of one test share it.
        if (local == null) {
            local = Files.createTempDirectory("ftplocal").toFile();
        }
        File f = new File(local, name);
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void uploadsAndDownloadsBytes() throws Exception {
        // The content mixes CRLF and LF, so a transfer that rewrote line endings would fail the
        // byte comparison.
        File one = localFile("one.bin", "first\r\nbytes\n");
        assertTrue(FtpUtils.uploadFile(one.getAbsolutePath(), "/one.bin", HOST, PORT, "user", "secret"));
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(home, "one.bin").toPath()));

        // The map goes from local path to remote path; LinkedHashMap keeps the transfers in
        // insertion order.
        Map<String, String> uploads = new LinkedHashMap<String, String>();
        uploads.put(localFile("two.bin", "two").getAbsolutePath(), "/two.bin");
        uploads.put(localFile("three.bin", "three").getAbsolutePath(), "/three.bin");
        assertTrue(FtpUtils.uploadFiles(uploads, HOST, PORT, "user", "secret"));
        assertArrayEquals("three".getBytes(), Files.readAllBytes(new File(home, "three.bin").toPath()));

        // The x/y folders do not exist yet, so downloadFile has to create missing parent folders.
        File target = new File(local, "x/y/one.bin");
        assertTrue(FtpUtils.downloadFile("/one.bin", target.getAbsolutePath(), HOST, PORT, "user", "secret"));
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(target.toPath()));

        // For downloads the keys are still the local targets and the values the remote sources; e/
        // is nested one level deeper to test parent creation again.
        Map<String, String> downloads = new LinkedHashMap<String, String>();
        downloads.put(local.getAbsolutePath() + "/d/two.bin", "/two.bin");
        downloads.put(local.getAbsolutePath() + "/d/e/three.bin", "/three.bin");
        assertTrue(FtpUtils.downloadFiles(downloads, HOST, PORT, "user", "secret"));
        assertArrayEquals("three".getBytes(), Files.readAllBytes(new File(local, "d/e/three.bin").toPath()));

        // a local name with no folder part lands in the working folder
        File relative = new File("ftp-download-" + System.nanoTime() + ".bin");
        try {
            assertTrue(FtpUtils.downloadFile("/one.bin", relative.getPath(), HOST, PORT, "user", "secret"));
            assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(relative.toPath()));
        } finally {
            // Deleted in finally so the working folder is not left holding the downloaded file.
            relative.delete();
        }
    }

    @Test
    public void unreachableServerGivesFalse() throws Exception {
        // Binding to port 0 and closing at once yields a loopback port with, almost surely, no
        // listener, so connections to it are refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST));
        int closed = socket.getLocalPort();
        socket.close();
        File one = localFile("one.bin", "one");
        assertFalse(FtpUtils.uploadFile(one.getAbsolutePath(), "/one.bin", HOST, closed, "user", "secret"));
        assertFalse(FtpUtils.uploadFiles(Collections.singletonMap(one.getAbsolutePath(), "/one.bin"), HOST, closed, "user", "secret"));
        // Here the key is an existing local file, and with no server the call must only return
        // false.
        assertFalse(FtpUtils.downloadFiles(Collections.singletonMap(one.getAbsolutePath(), "/one.bin"), HOST, closed, "user", "secret"));
        FtpUtils ftp = new FtpUtils();
        // Unlike the static transfer helpers, the path check and directory creation are instance
        // methods.
        assertFalse(ftp.isFtpPathExist("/", HOST, closed, "user", "secret"));
        assertFalse(ftp.createDir("a/b", HOST, closed, "user", "secret"));
    }

    @Test
    public void missingFilesGiveFalse() throws Exception {
        // The server is running here, so false must come from the missing local or remote file and
        // not from the connection.
        assertFalse(FtpUtils.uploadFile("/no/such/file", "/x.bin", HOST, PORT, "user", "secret"));
        assertFalse(FtpUtils.uploadFiles(Collections.singletonMap("/no/such/file", "/x.bin"), HOST, PORT, "user", "secret"));
        // localFile ensures the local folder exists; missing.bin itself is never created.
        File target = new File(localFile("a", "a").getParentFile(), "missing.bin");
        assertFalse(FtpUtils.downloadFile("/missing.bin", target.getAbsolutePath(), HOST, PORT, "user", "secret"));
        assertFalse(FtpUtils.downloadFiles(Collections.singletonMap(target.getAbsolutePath(), "/missing.bin"), HOST, PORT, "user", "secret"));
    }

    @Test
    public void createsNestedDirsAndChecksPaths() {
        FtpUtils ftp = new FtpUtils();
        // This check runs before createDir and expects a/b to be absent, so no other test in the
        // class may create it.
        assertFalse(ftp.isFtpPathExist("/a/b", HOST, PORT, "user", "secret"));
        // The relative two-level path requires both a and b to be created.
        assertTrue(ftp.createDir("a/b", HOST, PORT, "user", "secret"));
        assertTrue(new File(home, "a/b").isDirectory());
        assertTrue(ftp.isFtpPathExist("/a/b", HOST, PORT, "user", "secret"));
    }
}
