/*
 * Stand-in for JDK 6's sun.net.ftp.FtpClient, the API that FtpUtils is written against and that
 * JDK 7 replaced. Patched into java.base (see jvm.options); hands the work on to commons-net.
 */
package sun.net.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import sun.net.TelnetInputStream;
import sun.net.TelnetOutputStream;

public class FtpClient {

    private final FTPClient ftp = new FTPClient();

    private boolean binaryMode;

    public FtpClient(String host, int port) throws IOException {
        ftp.connect(host, port);
        ftp.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException {
        if (!ftp.login(user, password)) {
            throw new FtpLoginException("login failed: " + ftp.getReplyString());
        }
    }

    public void binary() throws IOException {
        binaryMode = true;
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
    }

    public void ascii() throws IOException {
        binaryMode = false;
        ftp.setFileType(FTP.ASCII_FILE_TYPE);
    }

    public TelnetOutputStream put(String path) throws IOException {
        OutputStream out = ftp.storeFileStream(path);
        if (out == null) {
            throw new IOException("STOR " + path + ": " + ftp.getReplyString());
        }
        return new TelnetOutputStream(out, binaryMode) {
            private boolean closed;

            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                super.close();
                if (!ftp.completePendingCommand()) {
                    throw new IOException("STOR " + path + ": " + ftp.getReplyString());
                }
            }
        };
    }

    public TelnetInputStream get(String path) throws IOException {
        InputStream in = ftp.retrieveFileStream(path);
        if (in == null) {
            throw new IOException("RETR " + path + ": " + ftp.getReplyString());
        }
        return new TelnetInputStream(in, binaryMode) {
            private boolean closed;

            public void close() throws IOException {
                if (closed) {
                    return;
                }
                closed = true;
                super.close();
                ftp.completePendingCommand();
            }
        };
    }

    public String pwd() throws IOException {
        String pwd = ftp.printWorkingDirectory();
        if (pwd == null) {
            throw new IOException("PWD: " + ftp.getReplyString());
        }
        return pwd;
    }

    public void cd(String path) throws IOException {
        if (!ftp.changeWorkingDirectory(path)) {
            throw new IOException("CWD " + path + ": " + ftp.getReplyString());
        }
    }

    public void sendServer(String line) throws IOException {
        // trim() strips surrounding whitespace, including a trailing CRLF, since commons-net ends
        // the line itself; sendCommand also reads the reply, so readServerResponse only returns
        // that stored code, whereas JDK 6's sendServer only wrote the line and its
        // readServerResponse read the reply.
        ftp.sendCommand(line.trim());
    }

    public int readServerResponse() throws IOException {
        return ftp.getReplyCode();
    }

    public void closeServer() throws IOException {
        try {
            ftp.logout();
        } finally {
            ftp.disconnect();
        }
    }
}
