// The updater's part, in short: connect to the UF200 at the given address, warn of old firmware,
// list /data, upload a file with progress, download it back, delete it and close.
import java.io.File;
import java.io.FileWriter;

import sytaria.FtpSettings;

public class Uf200Example {
    public static void main(String[] args) throws Exception {
        FtpSettings ftp = new FtpSettings();
        if (!ftp.FTPConnect(args[0])) {
            System.err.println("UF200 connection failed.");
            System.exit(1);
        }
        System.out.println("UF200_Type: " + FtpSettings.UF200_Type + "; UF200_Version: " + FtpSettings.UF200_Version
                + "; UF200_Serial: " + FtpSettings.UF200_Serial + "; UF200_FTPtype: " + FtpSettings.UF200_FTPtype);
        // Only a CPU type 2 device on FTP type 1 gets the firmware warning, and its window is
        // non-modal, so the run goes on past it.
        ftp.needFirmware();
        ftp.chDir("/data");
        System.out.println("/data: " + ftp.dirDetails(""));
        File local = File.createTempFile("uf200", ".txt");
        try (FileWriter w = new FileWriter(local)) {
            for (int i = 0; i < 200; i++) {
                w.write("UF200 update line " + i + "\n");
            }
        }
        ftp.setProgressMonitor();
        System.out.println("put: " + ftp.putWithMonitor(local.getPath(), "update.txt"));
        File back = new File(local.getPath() + ".back");
        // Concatenation is evaluated left to right, so back.length() is read only after getFile
        // has written the file.
        System.out.println("get: " + ftp.getFile(back.getPath(), "update.txt") + ", " + back.length() + " bytes");
        System.out.println("delete: " + ftp.delete("update.txt"));
        System.out.println("close: " + ftp.closeFtp());
        local.delete();
        back.delete();
        System.exit(0); // also ends the message window's thread
    }
}
