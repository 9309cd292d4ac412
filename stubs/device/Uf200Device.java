// Stands in for the UF200 device: serves one folder of this machine as the device's file system,
// over FTP (port 21) for both logins of definialasok, and over SFTP (port 22) for the login
// FtpSettings.FTPConnect uses there, with the SFTP host key it keeps in target/uf200-hostkey.
// Start it with: Uf200Device <address> <folder>
import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import sytaria.definialasok;

public class Uf200Device {
    private final FtpServer ftp;
    private final SshServer sftp;

    public Uf200Device(String address, File folder) throws Exception {
        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(address);
        listener.setPort(21);
        ftpFactory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        addUser(users, definialasok.FTP_USER_NEW, definialasok.FTP_PASSW_NEW, folder);
        addUser(users, definialasok.FTP_USER_OLD, definialasok.FTP_PASSW_OLD, folder);
        ftpFactory.setUserManager(users);
        ftp = ftpFactory.createServer();
        ftp.start();

        sftp = SshServer.setUpDefaultServer();
        sftp.setHost(address);
        sftp.setPort(22);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target", "uf200-hostkey")));
        sftp.setPasswordAuthenticator((user, password, session) ->
                definialasok.FTP_USER_OLD.equals(user) && "<SFTP_PASSWORD>".equals(password));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(folder.getAbsoluteFile().toPath()));
        sftp.start();
        System.out.println("UF200 device stand-in on " + address + " (FTP 21, SFTP 22) serving " + folder);
    }

    private static void addUser(UserManager users, String name, String password, File folder) throws Exception {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
    }

    public void stop() throws Exception {
        ftp.stop();
        sftp.stop();
    }

    public static void main(String[] args) throws Exception {
        new Uf200Device(args[0], new File(args[1]));
        Thread.currentThread().join();
    }
}
