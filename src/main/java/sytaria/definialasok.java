/*
 * Holds user name and password constants for the newer and the older FTP login.
 */
package sytaria;

public class definialasok {
    public static final String FTP_USER_NEW = "uf200";
    public static final String FTP_PASSW_NEW = "uf200new";
    public static final String FTP_USER_OLD = "root";
    public static final String FTP_PASSW_OLD = "uf200old";
}
