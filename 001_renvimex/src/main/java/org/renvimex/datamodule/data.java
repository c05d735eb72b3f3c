/*
 * Builds the absolute paths of folders under one home folder, named renvimex, placed in the
 * netbeans.user directory or, when that property is unset, in user.home. Each getter passes its
 * folder names to getDir, which joins them onto getHomeDir with the platform separator. Only the
 * home folder itself is created, and that happens on every call, so a returned subfolder may not
 * exist yet. printStackTrace only prints the exception's trace.
 */
package org.renvimex.datamodule;

import java.io.File;

/**
 * The RenVIMEX home (a folder in the NetBeans user dir) and the folders of its
 * packs.
 */
public class data {

    public static String getHomeDir() {
        String user_dir = System.getProperty("netbeans.user", System.getProperty("user.home"));
        File home = new File(user_dir, "renvimex");
        // The mkdirs result is ignored, so the path is returned whether the folder already
        // existed, was made, or could not be made.
        home.mkdirs();
        return home.getAbsolutePath();
    }

    private static String getDir(String... names) {
        // getDir("binary", "win64", "x") gives home/binary/win64/x; with no names the path would
        // end in a separator.
        return getHomeDir() + File.separator + String.join(File.separator, names);
    }

    public static String getFontsDir() {
        return getDir("fonts");
    }

    public static String getRenvimexEffDir() {
        return getDir("effects");
    }

    public static String getOpcBrowserDir() {
        return getDir("opcBrowser");
    }

    public static String getOpcBrowserWinDir() {
        return getDir("opcBrowser", "win");
    }

    public static String getOpcBrowserLinDir() {
        return getDir("opcBrowser", "lin");
    }

    public static String getOpcBrowserMacDir() {
        return getDir("opcBrowser", "mac");
    }

    public static String getBinaryDir() {
        return getDir("binary");
    }

    /**
     * @param os - lin64, win64 or mac
     * @param sub - a folder in it, or null
     */
    public static String getBinaryDir(String os, String sub) {
        // A null sub stops at the os folder; passing null to String.join would add a literal
        // "null" segment.
        return sub == null ? getDir("binary", os) : getDir("binary", os, sub);
    }

    public static String getDebugDir() {
        return getDir("scriptDebug");
    }

    public static String getNodeSourcesDir() {
        return getDir("nodeSources");
    }

    public static String getNodeModulesDir() {
        return getDir("nodeModules");
    }

    public static String getOnvifDir() {
        return getDir("onvif");
    }

    public static String getSoundDefaultDir() {
        return getDir("sounds", "default");
    }

    public static String getAlmTypeDir() {
        return getDir("alarmType");
    }

    public static String getRenvimexLibDir() {
        return getDir("lib");
    }

    public static String getWWWDir() {
        return getDir("www");
    }

    public static String getWWWDataDir() {
        return getDir("www", "data");
    }

    public static String getHtmlDir() {
        return getDir("HTML");
    }

    public static String getPythonScriptDir() {
        return getDir("pythonScript");
    }

    public static void printStackTrace(Exception ex) {
        ex.printStackTrace();
    }
}
