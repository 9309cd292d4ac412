// Stands in for edtFTPj's FTPFile: one entry of FTPClient.dirDetails.
package com.enterprisedt.net.ftp;

/**
 * edtFTPj's FTPFile also gives size and dates; this stub keeps only name and isFile.
 */
public class FTPFile {
    private final String name;
    private final boolean file;

    FTPFile(String name, boolean file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return file;
    }
}
