// Stands in for edtFTPj's FTPProgressMonitor: told the bytes transferred so far.
package com.enterprisedt.net.ftp;

public interface FTPProgressMonitor {
    void bytesTransferred(long count);
}
