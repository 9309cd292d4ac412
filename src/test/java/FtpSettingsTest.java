/*
 * Tests FtpSettings the way the updater uses it, against one device started once that serves a
 * temporary folder over FTP and SFTP on the loopback address. OverFtpAndSftp runs each call twice:
 * without a .secure marker the connection uses FTP, and with it the connection uses SFTP. Each of
 * its tests refills the served folder, connects in @Before and closes in @After. Rules checks the
 * version rules, refused logins, the SFTP host key and the firmware window directly. The UF200_*
 * results are static fields of FtpSettings shared by every test, so a test that relies on one sets
 * it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import sytaria.FtpSettings;
import sytaria.definialasok;

// FtpSettings as the updater uses it, against the device stand-in serving a folder on 127.0.0.1.
@RunWith(Enclosed.class)
public class FtpSettingsTest {
    static final String IP = "127.0.0.1";
    /**
     * Both logins see this folder as the root, so data/alk_serial here is /data/alk_serial on the
     * device.
     */
    @ClassRule
    public static TemporaryFolder served = new TemporaryFolder();
    /**
     * The SFTP host-key test reads .ssh/known_hosts under this folder, not under the real home.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    static Uf200Device device;

    @BeforeClass
    public static void startDevice() throws Exception {
        // This is set before any connection is made, so the known_hosts file written on the first
        // SFTP connect lands in the temporary home.
        System.setProperty("user.home", home.getRoot().getPath());
        // One device serves both nested classes, and its folder keeps its contents from test to
        // test and from one parameter run to the next.
        device = new Uf200Device(IP, served.getRoot());
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        device.stop();
    }

    /**
     * Parent folders are created as needed, and an existing file is overwritten.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    // Each call the updater makes, over FTP (an old version, no .secure) and over SFTP (the same device with .secure).
    @RunWith(Parameterized.class)
    public static class OverFtpAndSftp {
        @Parameters(name = "secure={0}")
        public static List<Boolean> devices() {
            return Arrays.asList(false, true);
        }

        @Rule
        public TemporaryFolder local = new TemporaryFolder();
        private final boolean secure;
        private final FtpSettings ftp = new FtpSettings();
        /**
         * The device serves this folder as /box.
         */
        private final File box = new File(served.getRoot(), "box");

        public OverFtpAndSftp(boolean secure) {
            this.secure = secure;
        }

        @Before
        public void connect() throws Exception {
            // These are the files FTPConnect reads, and connectReadsTheVersionFiles expects
            // 211130, SN-7 and 600 from them.
            write(new File(served.getRoot(), "data/alk_serial"), "UF200_ALK_211130\n");
            write(new File(served.getRoot(), "data/ufserial"), "SN-7\n");
            write(new File(served.getRoot(), "data/clock"), "clock 600 MHz\n");
            // The served folder outlives each run, so a .secure left by a secure=true test would
            // turn the next FTP run into SFTP if it were not removed first.
            new File(served.getRoot(), "data/.secure").delete();
            if (secure) {
                write(new File(served.getRoot(), "data/.secure"), "");
            }
            // a.txt is written again because deleteAndDeleteAll removes it, and dir shows that
            // listings and deleteAll skip folders.
            write(new File(box, "a.txt"), "box file");
            new File(box, "dir").mkdirs();
            assertTrue(ftp.FTPConnect(IP));
        }

        @After
        public void close() {
            ftp.closeFtp();
        }

        @Test
        public void connectReadsTheVersionFiles() {
            assertEquals(2, FtpSettings.UF200_Type);
            assertEquals("211130", FtpSettings.UF200_Version);
            assertEquals("SN-7", FtpSettings.UF200_Serial);
            // Version 211130 is below 220214, so the version alone gives FTP type 1, and only the
            // .secure marker raises it to 2 (see versionAndSecureGiveTheFtpType).
            assertEquals(secure ? 2 : 1, FtpSettings.UF200_FTPtype);
            // The result holds the version, the serial and the clock's MHz figure, in that order.
            assertArrayEquals(new String[] {"211130", "SN-7", "600"}, ftp.getUnifVersion(IP));
        }

        @Test
        public void browseListsFilesOnly() {
            assertTrue(ftp.chDir("/box"));
            // The empty argument lists the current folder /box, and dir is left out because it is
            // not a file.
            assertEquals(Arrays.asList("a.txt"), ftp.dirDetails(""));
        }

        @Test
        public void getFileDownloads() throws Exception {
            File copy = new File(local.getRoot(), "copy.txt");
            // An absolute remote path works whatever the current folder is.
            assertTrue(ftp.getFile(copy.getPath(), "/box/a.txt"));
            assertEquals("box file", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        }

        @Test
        public void putFileUploads() throws Exception {
            File file = local.newFile();
            write(file, "uploaded");
            assertTrue(ftp.putFile(file.getPath(), "/box/up.txt"));
            assertEquals("uploaded", new String(Files.readAllBytes(new File(box, "up.txt").toPath()), "UTF-8"));
        }

        @Test
        public void putWithMonitorReportsTheBytes() throws Exception {
            File file = local.newFile();
            // new char[3000] holds NUL characters that become 'x', so the file is 3000 bytes in
            // UTF-8.
            write(file, new String(new char[3000]).replace('\0', 'x'));
            ByteArrayOutputStream seen = new ByteArrayOutputStream();
            PrintStream out = System.out;
            // ProgressMonitor prints to System.out, so its lines are caught here, and the finally
            // block restores the stream even when an assertion fails.
            System.setOut(new PrintStream(seen, true));
            try {
                assertTrue(ftp.setProgressMonitor());
                assertTrue(ftp.putWithMonitor(file.getPath(), "/box/big.txt"));
            }
            finally {
                System.setOut(out);
            }
            // Both the FTP line and the SFTP lines of ProgressMonitor read "3000 bytes" once
            // everything is sent, so one check covers both protocols; the captured text becomes
            // the failure message.
            assertTrue(seen.toString(), seen.toString().contains("3000 bytes"));
            assertEquals(3000, new File(box, "big.txt").length());
        }

        @Test
        public void deleteAndDeleteAll() throws Exception {
            assertTrue(ftp.delete("/box/a.txt"));
            assertFalse(new File(box, "a.txt").exists());
            write(new File(box, "b.txt"), "b");
            write(new File(box, "c.txt"), "c");
            assertTrue(ftp.chDir("/box"));
            // deleteAll works in the current folder, /box, so b.txt and c.txt go while the
            // subfolder dir stays.
            ftp.deleteAll();
            assertArrayEquals(new String[] {"dir"}, box.list());
        }

        @Test
        public void closeEndsTheConnection() {
            assertTrue(ftp.closeFtp());
            // After close, chDir answers false instead of throwing.
            assertFalse(ftp.chDir("/box"));
        }
    }

    // The version rules, the host key and the error paths those calls rest on.
    public static class Rules {
        /**
         * Not parameterized, and it works on the same static UF200_* fields that OverFtpAndSftp
         * leaves behind.
         */
        private final FtpSettings ftp = new FtpSettings();

        @Test
        public void clockGivesTheCpuType() {
            // A clock of 528 gives CPU type 2, and 527 gives type 1.
            ftp.getVersionType("211130", "", "528");
            assertEquals(2, FtpSettings.UF200_Type);
            ftp.getVersionType("211130", "", "527");
            assertEquals(1, FtpSettings.UF200_Type);
        }

        @Test
        public void versionAndSecureGiveTheFtpType() {
            // With UF200_sftp false, the version decides: 220213 gives 1, 220214 gives 2 and an
            // empty version gives 0; with UF200_sftp true, 220213 gives 2 as well.
            FtpSettings.UF200_sftp = false;
            assertEquals(1, ftp.getVersionType("220213", "", "600"));
            assertEquals(2, ftp.getVersionType("220214", "", "600"));
            assertEquals(0, ftp.getVersionType("", "", "600"));
            FtpSettings.UF200_sftp = true;
            assertEquals(2, ftp.getVersionType("220213", "", "600"));
        }

        @Test
        public void unreachableDeviceGivesTheInitialValues() {
            assertFalse(ftp.FTPConnect("127.0.0.2"));
            assertEquals(2, FtpSettings.UF200_Type);
            assertEquals("000", FtpSettings.UF200_Version);
            assertEquals("-", FtpSettings.UF200_Serial);
            assertEquals(-1, FtpSettings.UF200_FTPtype);
        }

        @Test
        public void wrongPasswordIsRefused() {
            // A wrong password gives false over both FTP and SFTP, not an exception.
            assertFalse(ftp.initFtp(IP, definialasok.FTP_USER_OLD, "wrong"));
            assertFalse(ftp.initFtp_ssh(IP, definialasok.FTP_USER_OLD, "wrong"));
        }

        @Test
        public void sftpKeepsToTheHostKeyItFirstSaw() throws Exception {
            File knownHosts = new File(home.getRoot(), ".ssh/known_hosts");
            // With no known_hosts, the first connect has to record the device's key.
            knownHosts.delete();
            assertTrue(ftp.initFtp_ssh(IP, definialasok.FTP_USER_OLD, "<SFTP_PASSWORD>"));
            // The session is static, so it is closed here before the second connect.
            FtpSettings.session.disconnect();
            assertTrue(new String(Files.readAllBytes(knownHosts.toPath()), "UTF-8").startsWith(IP + " "));
            // Replacing the stored entry with a freshly generated ECDSA key means the device's
            // real key no longer matches, and the connect must be refused.
            byte[] otherKey = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 521).getPublicKeyBlob();
            write(knownHosts, IP + " ecdsa-sha2-nistp521 " + Base64.getEncoder().encodeToString(otherKey) + "\n");
            assertFalse(ftp.initFtp_ssh(IP, definialasok.FTP_USER_OLD, "<SFTP_PASSWORD>"));
            // Removed again so later SFTP connects record the device key afresh.
            knownHosts.delete();
        }

        @Test
        public void ftpDeleteOfAMissingFileIsFalse() {
            assertTrue(ftp.initFtp(IP, definialasok.FTP_USER_OLD, definialasok.FTP_PASSW_OLD));
            // Sets FTP type 1 so that delete takes the FTP path for the session opened by initFtp.
            FtpSettings.UF200_FTPtype = 1;
            assertFalse(ftp.delete("missing.txt"));
            ftp.closeFtp();
        }

        @Test
        public void needFirmwareOpensTheWindowOnlyForCpuType2WithFtpType1() {
            // The first two combinations must open nothing; only CPU type 2 with FTP type 1 opens
            // a window.
            FtpSettings.UF200_Type = 1;
            FtpSettings.UF200_FTPtype = 1;
            ftp.needFirmware();
            FtpSettings.UF200_Type = 2;
            FtpSettings.UF200_FTPtype = 2;
            ftp.needFirmware();
            assertTrue(showing().isEmpty());
            FtpSettings.UF200_FTPtype = 1;
            ftp.needFirmware();
            List<Window> windows = showing();
            assertEquals(1, windows.size());
            // Disposed first so the window does not outlive the test; its content pane still holds
            // the JOptionPane that createDialog put in as component 0.
            windows.get(0).dispose();
            JOptionPane pane = (JOptionPane) ((JDialog) windows.get(0)).getContentPane().getComponent(0);
            assertTrue(pane.getMessage().toString().contains("firmware"));
        }

        /**
         * Only windows still showing count, so the disposed ones do not turn up in later checks.
         */
        private static List<Window> showing() {
            List<Window> windows = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    windows.add(window);
                }
            }
            return windows;
        }
    }
}
