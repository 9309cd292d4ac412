// Stands in for edtFTPj's FTPTransferType: only the binary type FtpSettings uses.
package com.enterprisedt.net.ftp;

/**
 * edtFTPj also defines ASCII; this stub has BINARY only.
 */
public enum FTPTransferType {
    BINARY
}
