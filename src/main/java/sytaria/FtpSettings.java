/*
 * Connects to a device over plain FTP or SFTP and offers one set of file operations (change
 * directory, list, get, put, delete), each of which picks its branch from the shared static
 * UF200_FTPtype. FTPConnect first calls getUnifVersion, which logs in over plain FTP with the new
 * credentials, downloads the alk_serial, ufserial and clock files, looks for a .secure file and
 * quits; getVersionType then sets UF200_Type, UF200_Version, UF200_Serial and UF200_FTPtype, and
 * FTPConnect opens the matching connection with the old credentials. All connection objects and
 * monitors are static, so every instance shares one connection, and the file methods need a
 * connection opened and UF200_FTPtype set first. Failures are printed and turned into false or
 * empty results rather than thrown.
 */
package sytaria;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPProgressMonitor;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import uf200update.ProgressMonitor;

public class FtpSettings {
    /**
     * Set by getVersionType to 1 or 2 from the clock value, and reset to 2 by initVar.
     */
    public static int UF200_Type = 2;
    /**
     * Every transfer method takes the plain FTP branch when this is 1 and the SFTP branch for any
     * other value; getVersionType can also store 0 and initVar stores -1, and FTPConnect opens no
     * connection for either.
     */
    public static int UF200_FTPtype = 1;   // 1=ftp; 2=sftp
    public static String UF200_Version = "";
    public static String UF200_Serial = "";
    /**
     * Set by getUnifVersion when the plain FTP listing holds a file named .secure, compared
     * case-insensitively; getVersionType reads it.
     */
    public static boolean UF200_sftp = false;
    public static FTPClient ftp = null;
    public static JSch jsch = null;
    public static Session session = null;
    public static ChannelSftp sftpC = null;
    /**
     * Both monitors are created by setProgressMonitor; monitor_sftp is what putWithMonitor hands
     * to the SFTP put.
     */
    public static FTPProgressMonitor monitor_ftp= null;
    public static SftpProgressMonitor monitor_sftp = null;
    public FtpSettings() {
    }
    
    /**
     * Creates a new client in the static ftp field, replacing any earlier one, and returns false
     * if connecting, logging in or setting modes throws.
     */
    public boolean initFtp(String ip, String user, String passw) {
    boolean ok = true;
        ftp = new FTPClient();
        try
            {
                // Timeout in milliseconds, so 10000 is ten seconds.
                ftp.setTimeout(10000);
// Set the remote host
                ftp.setRemoteHost(ip);
//Set Control Encoding
                ftp.setControlEncoding("UTF-8");
// Connect to the FTP server
                ftp.connect();
//Log into the FTP server

                ftp.login(user, passw);
//Set passive mode
                ftp.setConnectMode(FTPConnectMode.PASV);
                // Passive mode and binary type are set after login, so every later get and put on
                // this client uses them.
                ftp.setType(FTPTransferType.BINARY);
            } 
            catch (FTPException ex) {
                System.err.println("InitFtp error: " + ex);
                ok = false;
            }
            catch (IOException ex) {
                System.err.println("InitFtp error: " + ex);
                ok = false;
            }
            // The half-opened client is closed on failure so no control connection is left open.
            if (!ok) {
                try {
                    ftp.quit();
                }
                catch (Exception ex) {
// its error is reported above
                }
            }
    return ok;
    }
     
    /**
     * Opens an SSH session and an SFTP channel into the static session and sftpC fields, with a
     * connect timeout of 2*60*1000 ms, two minutes; returns true only when both the session and
     * the channel connected.
     */
    public boolean initFtp_ssh(String ip, String user, String passw) {
    boolean ok = false;
        FtpSettings.jsch = new JSch();
            try{
                FtpSettings.session = FtpSettings.jsch.getSession(user, ip);
                FtpSettings.session.setPassword(passw);
// Accept the device's host key at the first connection and keep it in known_hosts; refuse any other key later
                File known_hosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
                // mkdirs and createNewFile make sure the known_hosts file exists before
                // setKnownHosts reads it; neither touches a directory or file that is already
                // there.
                known_hosts.getParentFile().mkdirs();
                known_hosts.createNewFile();
                FtpSettings.jsch.setKnownHosts(known_hosts.getPath());
                // Strict checking is switched on only when known_hosts already holds a key for
                // this ip; otherwise it is off, which lets JSch accept and record the key on this
                // first connection.
                FtpSettings.session.setConfig("StrictHostKeyChecking", FtpSettings.jsch.getHostKeyRepository().getHostKey(ip, null).length > 0 ? "yes" : "no");
                FtpSettings.session.connect(2*60*1000);
                FtpSettings.sftpC = (ChannelSftp) FtpSettings.session.openChannel("sftp");
                System.out.println("Session connected " + FtpSettings.session.isConnected());
                // The channel is connected after the session because opening and connecting a
                // channel needs a connected session.
                FtpSettings.sftpC.connect();
                ok=true;
            }
            catch (JSchException ex) {
                System.err.println("InitFtp_ssh error: " + ex);
                FtpSettings.session.disconnect();
            }
            catch (IOException ex) {
                System.err.println("InitFtp_ssh error: " + ex);
            }
        return ok;
    }
        
    /**
     * Closes whichever connection UF200_FTPtype selects and returns false if closing threw; on the
     * SFTP side any exception, such as from a session that was never opened, counts as failure.
     */
    public boolean closeFtp() {
    boolean ok = true;
        if (FtpSettings.UF200_FTPtype == 1) {
            try {
                FtpSettings.ftp.quit();
                System.out.println("Close Ftp.");
            } 
            catch (FTPException ex) {
                System.out.println(ex);
                ok = false;
            }
            catch (IOException ex) {
                System.out.println(ex);
                ok = false;
            }
        }
        else {
            try {
                FtpSettings.session.disconnect();
                FtpSettings.sftpC.exit();
                System.out.println("Close Ftp.ssh");
            }
            catch (Exception ex) {
                System.out.println(ex);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Returns {alk_serial, ufserial, clock}, where any part that cannot be read stays "". If the
     * login fails, initVar stores fallback values and three empty strings are returned; otherwise
     * getVersionType updates the static fields before returning.
     */
    public String[] getUnifVersion(String ip) {
    String alk_serial = "";
    String ufserial = "";
    String alk_serial_row = "";
    String alk_clock = "";
    String[] alk_version = new String[] {"","",""};
    ArrayList<String> ar = new ArrayList<>();

        if (!initFtp(ip,definialasok.FTP_USER_NEW,definialasok.FTP_PASSW_NEW)) {
            initVar();
            return alk_version;
        }
        try {
            ftp.chdir("/data");
            // Downloads go into the local working directory under the same names, and each file is
            // read and deleted further down.
            ftp.get("alk_serial", "alk_serial");
        }
        catch (Exception ex) {
            System.err.println("Ftp alk_serial read error:" + ex);
        }
        try {
            ftp.get("ufserial", "ufserial");
        }
        catch (Exception ex) {
            System.err.println("Ftp ufserial read error:" + ex);
        }
        try {
            // UF200_FTPtype is forced to 1 so dirDetails uses the plain FTP client opened above;
            // since that listing keeps only regular files, .secure is found only as a file, not a
            // directory.
            UF200_sftp = false;
            FtpSettings.UF200_FTPtype = 1;
            ar = this.dirDetails("");
            if (ar.size() > 0) {
                    for (int i = 0; i < ar.size(); i++) {
                        if (ar.get(i).equalsIgnoreCase(".secure")) {
                            UF200_sftp = true;
                        }
                    }
            }
        }
        catch (Exception ex) {
            System.err.println("Ftp sftp read error:" + ex);
        }
        try {
            ftp.get("clock", "clock");
        }
        catch (Exception ex) {
            System.err.println("Ftp clock read error:" + ex);
        }
        try {
            ftp.quit();
        }
        catch (Exception ex) {
            System.err.println("Ftp quit error:" + ex);
        }
        // Each local file is read in its own try, so a file that failed to download does not stop
        // the others from being parsed.
        try {
            BufferedReader alk_reader = new BufferedReader(new FileReader("alk_serial"));
            alk_serial_row = alk_reader.readLine();
            alk_reader.close();
            File alk_f = new File("alk_serial");
            if (alk_f.exists()) {
              alk_f.delete();
            }
        }
        catch (Exception ex) {
            System.err.println("Error in alk_serial read");
        }
        try {
            // Takes the six characters after the last underscore, e.g. "ab_123456z" gives
            // "123456"; if fewer than six follow, substring throws and alk_serial stays "".
            int pos = alk_serial_row.lastIndexOf("_");
            if (pos != -1) {
                alk_serial = alk_serial_row.substring(pos+1, pos+7);
            }
        }
        catch (Exception ex) {
            System.err.println("Error in version data.");
            alk_serial = "";
        }
        try {
            BufferedReader ufs_reader = new BufferedReader(new FileReader("ufserial"));
            ufserial = ufs_reader.readLine();
            ufs_reader.close();
            File ufs_f = new File("ufserial");
            if ( ufs_f.exists() ) {
                ufs_f.delete();
            }
        }
        catch (Exception ex) {
            System.err.println("Error in ufserial read");
        }
        try {
            BufferedReader clk_reader = new BufferedReader(new FileReader("clock"));
            alk_clock = clk_reader.readLine();
            clk_reader.close();
            File clk_f = new File("clock");
            if (clk_f.exists()) {
                clk_f.delete();
            }
            // Keeps only the digits so getVersionType can parse them, e.g. "1:02" becomes "102".
            alk_clock = alk_clock.replaceAll("\\D+","");
            System.out.println("clock: " + alk_clock);

        }
        catch (Exception ex) {
            System.err.println("Error in clock read");
        }
        alk_version[0] = alk_serial;
        alk_version[1] = ufserial;
        alk_version[2] = alk_clock;
        // The returned type is ignored here; callers use the static fields this call sets.
        this.getVersionType(alk_serial,ufserial,alk_clock);
        return alk_version;
    }

    /**
     * c_int is 2 when the parsed clock is at least 528 and 1 otherwise, and an unparseable clock
     * counts as 0, giving 1. f_type is 0 when alk_serial is not all digits; otherwise it is 1 when
     * the value is below 220214 and no .secure file was seen, else 2. Example: "200000" with
     * UF200_sftp false gives 1, and "230000" gives 2.
     */
    public int getVersionType(String alk_serial, String ufserial, String alk_clock) {
    int f_type = 0;
    int v_int = 0;
    int c_int = 0;
    int clock_int = 0;
        try {
                clock_int = Integer.parseInt(alk_clock);
                System.out.println("clock_int: " + clock_int);
        }
        catch (Exception ex) {
                System.err.println("clock int error: " + ex);
        }
        c_int = 1;
        if ( clock_int >= 528) {
            c_int = 2;
        }
        // The digits-only check guards parseInt; an empty serial fails it and leaves f_type at 0.
        if (alk_serial.matches("\\d+")) {
            v_int = Integer.parseInt(alk_serial);
            System.out.println("v_int= " + v_int + "sftp=" + FtpSettings.UF200_sftp);
            if ((v_int < 220214) && !(UF200_sftp)) {
                f_type = 1;
            }
            else {
                f_type = 2;
            }
        }
        FtpSettings.UF200_Type = c_int;
        FtpSettings.UF200_Version = alk_serial;
        FtpSettings.UF200_Serial = ufserial;
        FtpSettings.UF200_FTPtype = f_type;
        return f_type;
    }

    /**
     * Changes the remote directory on the active connection and returns false after printing the
     * error if that fails.
     */
    public boolean chDir(String dir) {
    boolean ok = false;
        if (FtpSettings.UF200_FTPtype == 1) {
            try {
                FtpSettings.ftp.chdir(dir);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp chDir " + dir + " error: " + ex);
            }
        }
        else {
            try {
                FtpSettings.sftpC.cd(dir);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp_ssh chDir " + dir + " error: " + ex);
            }
        }
        return ok;
    }

    /**
     * Returns the names of regular files only, leaving out directories and, on SFTP, the "." and
     * ".." entries. An empty dir means the current directory. On error the names gathered so far
     * are returned. The SFTP branch catches only SftpException.
     */
    public ArrayList<String> dirDetails(String dir) {
    int i = 0;
    ArrayList<String> ar = new ArrayList<>();
        if (FtpSettings.UF200_FTPtype == 1) {
            try {
                FTPFile[] ftp_files = FtpSettings.ftp.dirDetails(dir);
                if (ftp_files.length > 0) {
                    for (i = 0; i < ftp_files.length; i++) {
                            if ( ftp_files[i].isFile() ) {
                                    ar.add(ftp_files[i].getName());
                            }
                    }
                }
            }
            catch (Exception ex) {
                 System.err.println("Ftp dirDetails " + dir + " error: " + ex);
            }
        }
        else {
            Vector < ChannelSftp.LsEntry > sftp_files = null;
            try {
                if (dir.length() == 0 ) {
                    // JSch ls needs a path, so the glob "*" stands for the current directory
                    // there.
                    dir = "*";
                }
                sftp_files = FtpSettings.sftpC.ls(dir);
                if (sftp_files.size() > 0) {
                    for (i = 0; i < sftp_files.size(); i++) {
                        ChannelSftp.LsEntry lsEntry = sftp_files.get(i);
                        if (!".".equals(lsEntry.getFilename()) && !"..".equals(lsEntry.getFilename())) {
                            if (!lsEntry.getAttrs().isDir()){
                                System.out.println(lsEntry.getFilename());
                                ar.add(lsEntry.getFilename());
                            }
                       }
                    }
                }
            }
            catch (SftpException ex) {
                 System.err.println("Ftp_ssh dirDetails " + dir + " error: " + ex);
            }
        }
        return ar;
    }

    /**
     * The argument orders differ: the FTP client's get takes (local, remote) while JSch takes
     * (source, destination), so both branches copy the remote file into the local path.
     */
    public boolean getFile(String local, String remote) {
    boolean ok = false;
        if (FtpSettings.UF200_FTPtype == 1) {
            try {
                FtpSettings.ftp.get(local,remote);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp getFile remote:" + remote + " error: " + ex);
            }
        }
        else {
            try {
                FtpSettings.sftpC.get(remote,local);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp_ssh getFile remote:" + remote + " error: " + ex); 
            }
        }
        return ok;
    }

    /**
     * Uploads the local file to the remote path; both libraries take the local name first.
     */
    public boolean putFile(String local, String remote) {
    boolean ok = false;
        if (UF200_FTPtype == 1) {
            try {
                FtpSettings.ftp.put(local, remote);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp putFile remote:" + remote + " error: " + ex);
            }
        }
        else {
            try {
                FtpSettings.sftpC.put(local,remote);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp_ssh putFile remote:" + remote + " error: " + ex);
            }
        }
        return ok;
    }
    /**
     * Only the SFTP branch passes a monitor here; on FTP, progress comes from the monitor that
     * setProgressMonitor registered on the client, so setProgressMonitor is expected to run before
     * this.
     */
    public boolean putWithMonitor(String local, String remote) {
    boolean ok = false;
        if (FtpSettings.UF200_FTPtype == 1) {
            try {
                FtpSettings.ftp.put(local, remote);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp putWMonitor remote:" + remote + " error: " + ex);  
            }
        }
        else {
            try {
                FtpSettings.sftpC.put(local,remote,FtpSettings.monitor_sftp);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp_ssh putWMonitor remote:" + remote + " error: " + ex);
            }
        }
        return ok;
    }
    /**
     * On FTP a file that does not exist gives false without an error message; on SFTP rm is
     * attempted directly and a missing file surfaces as a caught exception.
     */
    public boolean delete(String filename) {
    boolean ok = false;
        if (UF200_FTPtype == 1) {
            try {
                if ( FtpSettings.ftp.exists(filename) ){
                    FtpSettings.ftp.delete(filename);
                    ok = true;
                }
            }
            catch (Exception ex) {
                 System.err.println("Ftp delete remote:" + filename + " error: " + ex);
            }
        }
        else {
            try {
                FtpSettings.sftpC.rm(filename);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp_ssh delete remote:" + filename + " error: " + ex);
            }
        }
        return ok;
    }
    /**
     * Deletes every regular file listed in the current remote directory and leaves subdirectories
     * alone; a failed delete is printed by delete and the loop goes on.
     */
    public void deleteAll() {
        ArrayList<String> e_kulso = this.dirDetails("");
        int ek_meret = e_kulso.size();
        try {
            if (ek_meret > 0) {
                for (int i_element = 0; i_element < ek_meret; i_element++) {
                    this.delete(e_kulso.get(i_element));
                }
            }
        }
        catch (Exception ex) {
            System.err.println("Ftp deleteAll error: " + ex);
        }
    }
    /**
     * Creates a ProgressMonitor for the active protocol, which it must implement for both
     * libraries. For FTP it is registered on the client with a 1024-byte reporting interval; for
     * SFTP it is only stored for putWithMonitor. The connection and UF200_FTPtype must already be
     * set.
     */
    public boolean setProgressMonitor() {
    boolean ok = false;
        if (FtpSettings.UF200_FTPtype == 1) {
            try {
                FtpSettings.monitor_ftp = new ProgressMonitor();
                FtpSettings.ftp.setProgressMonitor(FtpSettings.monitor_ftp, 1024L);
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp setProgressMonitor error: " + ex);
            }
        }
        else {
            try {
                FtpSettings.monitor_sftp = new ProgressMonitor();
                ok = true;
            }
            catch (Exception ex) {
                 System.err.println("Ftp_ssh setProgressMonitor error:  " + ex);
            }
        }
        return ok;
    }
    /**
     * These fallback values are used when the first login fails; UF200_FTPtype -1 makes FTPConnect
     * skip connecting.
     */
    private void initVar() {
        FtpSettings.UF200_Type = 2;
        FtpSettings.UF200_Version = "000";
        FtpSettings.UF200_Serial = "-";
        FtpSettings.UF200_FTPtype = -1;

    }
    /**
     * Probes the device, whose plain FTP connection is already closed by getUnifVersion, and then
     * reconnects using the protocol getVersionType chose. Returns false without connecting when
     * the type is neither 1 nor 2.
     */
    public boolean FTPConnect(String ip) {
    int f_type = 0;
    boolean ok = false;
       this.getUnifVersion(ip);
       System.out.println("UF200 type: " + FtpSettings.UF200_Type + "; UF200 version: " + 
                FtpSettings.UF200_Version + "; UF200 serial: " + FtpSettings.UF200_Serial + "; UF200 FTP type: " + FtpSettings.UF200_FTPtype);
        if (FtpSettings.UF200_FTPtype == 1 || FtpSettings.UF200_FTPtype == 2) {
            if (FtpSettings.UF200_FTPtype == 1) { 
                System.out.println("FTP csatlakozás...");
                ok = this.initFtp(ip,definialasok.FTP_USER_OLD,definialasok.FTP_PASSW_OLD);
            }
            else {
                System.out.println("Secure FTP csatlakozás...");
                ok = this.initFtp_ssh(ip,definialasok.FTP_USER_OLD,"<SFTP_PASSWORD>");
            }      
        }
        return ok;
    }
    /**
     * Shows UzenetAblak message 7 only when UF200_Type is 2 and plain FTP was selected.
     */
    public void needFirmware() {
       System.out.println("CPU type: " + FtpSettings.UF200_Type + "Version code: " + FtpSettings.UF200_FTPtype);   
       if (FtpSettings.UF200_Type == 2 && FtpSettings.UF200_FTPtype == 1) {
           new UzenetAblak().Uzenet("", 7);
       }
    }
}
