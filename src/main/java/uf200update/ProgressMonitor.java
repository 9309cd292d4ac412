/*
 * Prints transfer progress to standard output for FTP and SFTP. The FTP callback reports a running
 * byte count; for SFTP, init resets the total, count adds each chunk and end prints the sum.
 */
package uf200update;

import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.jcraft.jsch.SftpProgressMonitor;

public class ProgressMonitor implements FTPProgressMonitor, SftpProgressMonitor {
    private long max = 0;
    private long sent = 0;

    public ProgressMonitor() {
    }

    public void bytesTransferred(long count) {
        System.out.println("Ftp progress: " + count + " bytes");
    }

    public void init(int op, String src, String dest, long max) {
        this.max = max;
        this.sent = 0;
        System.out.println("Ftp_ssh progress start: " + src + " -> " + dest);
    }

    public boolean count(long count) {
        sent += count;
        System.out.println("Ftp_ssh progress: " + sent + " of " + max + " bytes");
        // Returning true lets JSch continue the transfer, while false would cancel it.
        return true;
    }

    public void end() {
        System.out.println("Ftp_ssh progress end: " + sent + " bytes");
    }
}
