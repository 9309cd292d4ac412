// Stands in for edtFTPj's FTPException: the FTP server refused a command.
package com.enterprisedt.net.ftp;

public class FTPException extends Exception {
    public FTPException(String reply) {
        super(reply);
    }
}
