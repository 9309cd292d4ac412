// Stands in for edtFTPj's FTPClient, whose served release lacks exists(): only the members
// FtpSettings calls, handing the FTP work on to commons-net. A refusal becomes an FTPException.
package com.enterprisedt.net.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;

public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
    private String remoteHost;
    private FTPProgressMonitor monitor;
    private long sent;
    private long reported;

    public FTPClient() {
        client.setListHiddenFiles(true);
    }

    public void setTimeout(int millis) {
        client.setConnectTimeout(millis);
        client.setDefaultTimeout(millis);
    }

    public void setRemoteHost(String host) {
        remoteHost = host;
    }

    public void setControlEncoding(String encoding) {
        client.setControlEncoding(encoding);
    }

    public void connect() throws IOException, FTPException {
        client.connect(remoteHost);
        check(FTPReply.isPositiveCompletion(client.getReplyCode()));
    }

    public void login(String user, String password) throws IOException, FTPException {
        check(client.login(user, password));
    }

    public void setConnectMode(FTPConnectMode mode) {
        // The mode argument is ignored and passive mode is always set, whereas edtFTPj's FTPClient
        // applies the mode it is given, active or passive.
        client.enterLocalPassiveMode();
    }

    public void setType(FTPTransferType type) throws IOException, FTPException {
        // Any type given becomes binary here, unlike edtFTPj, where an ASCII type switches to
        // ASCII transfers.
        check(client.setFileType(FTP.BINARY_FILE_TYPE));
    }

    public void quit() throws IOException, FTPException {
        try {
            client.logout();
        }
        finally {
            client.disconnect();
        }
    }

    public void chdir(String dir) throws IOException, FTPException {
        check(client.changeWorkingDirectory(dir));
    }

    public void get(String local, String remote) throws IOException, FTPException {
        boolean ok;
        try (OutputStream out = new FileOutputStream(local)) {
            ok = client.retrieveFile(remote, out);
        }
        if (!ok) {
            new File(local).delete();
        }
        transferred(ok);
    }

    public void put(String local, String remote) throws IOException, FTPException {
        try (InputStream in = new FileInputStream(local)) {
            transferred(client.storeFile(remote, in));
        }
    }

    public FTPFile[] dirDetails(String dir) throws IOException, FTPException {
        org.apache.commons.net.ftp.FTPFile[] list = client.listFiles(dir.isEmpty() ? null : dir);
        check(FTPReply.isPositiveCompletion(client.getReplyCode()));
        FTPFile[] files = new FTPFile[list.length];
        for (int i = 0; i < list.length; i++) {
            files[i] = new FTPFile(list[i].getName(), list[i].isFile());
        }
        return files;
    }

    public boolean exists(String remote) throws IOException {
        return client.getSize(remote) != null;
    }

    public void delete(String remote) throws IOException, FTPException {
        check(client.deleteFile(remote));
    }

    public void setProgressMonitor(FTPProgressMonitor monitor, long interval) {
        this.monitor = monitor;
        client.setCopyStreamListener(new CopyStreamAdapter() {
            @Override
            public void bytesTransferred(long total, int bytes, long size) {
                sent = total;
                if (sent - reported >= interval) {
                    reported = sent;
                    monitor.bytesTransferred(sent);
                }
            }
        });
    }

    private void transferred(boolean ok) throws FTPException {
        if (monitor != null && sent > reported) {
            monitor.bytesTransferred(sent);
        }
        sent = 0;
        reported = 0;
        check(ok);
    }

    private void check(boolean ok) throws FTPException {
        if (!ok) {
            throw new FTPException(client.getReplyString().trim());
        }
    }
}
