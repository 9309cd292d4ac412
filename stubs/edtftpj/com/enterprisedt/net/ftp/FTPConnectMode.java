// Stands in for edtFTPj's FTPConnectMode: only the passive mode FtpSettings uses.
package com.enterprisedt.net.ftp;

/**
 * edtFTPj also defines ACTIVE; this stub has PASV only.
 */
public enum FTPConnectMode {
    PASV
}
