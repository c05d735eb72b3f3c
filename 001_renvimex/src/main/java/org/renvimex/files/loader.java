/*
 * Copies archives and one JSON file, packaged as classpath resources under "zip/", into the home
 * directory, then replaces a target directory with the extracted contents. Most kinds follow one
 * pattern: a public createX method raises a counter under zamekRunning and starts a thread that
 * runs createXMake and lowers the counter when done, so callers can poll getRunning,
 * getRunningScriptDebug and getRunningAfter. Every createXMake first calls kopirujZBundle, which
 * serializes copying under zamekBundle and returns whether extraction is needed. stopRunning
 * raises a global flag and the stop flag of every extractor created so far. The jsdoc path turns
 * the JSON into sorted help categories and serializes them to viewScriptDoc.src.
 */
package org.renvimex.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.util.OS;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.renvimex.datamodule.ProjectData;
import org.renvimex.datamodule.Utility;
import org.renvimex.datamodule.data;
import org.renvimex.datamodule.objects.HelpStructs;
import org.renvimex.datamodule.unzipFile.unzip;

/**
 * Copying, viewing embedded zip files and their extraction to the Home
 * directory.
 */
public class loader {

    //priprava projektu (zkopiruje soubory a rozbali na home directory)
    private static volatile int running = 0;
    /**
     * Raised together with running by the three createScriptDebug methods, so each debug task is
     * also counted in running, and both counters drop in the same locked block when the task ends.
     */
    private static volatile int runningScriptDebug = 0;	//pouzivam jenom pro informaci, aby vedel kdy se spusti debug aplikace .js (to je v jinem vlakniku)
    /**
     * Counts only the node sources, node modules, Onvif and jsdoc tasks. Those tasks never touch
     * running, so getRunning can report zero while they are still working.
     */
    private static volatile int runningAfter = 0;	//aby vedel kdy se umoznit spusteni scriptu po startu
    /**
     * Guards every increment and decrement of the three counters; volatile makes reads visible
     * without the lock, but it does not make ++ or -- atomic, which is why each change happens
     * inside this lock.
     */
    private static final Object zamekRunning = new Object();
    /**
     * Held for the whole compare-and-copy step in kopirujZBundle, so at most one resource is
     * compared or written to the home directory at a time, even when several createX threads start
     * together.
     */
    private static final Object zamekBundle = new Object();

    /**
     * Each field holds the most recent extractor for one kind of archive, so stopRunning can reach
     * it. A field stays null until its kind has been extracted once, and each new run replaces the
     * previous instance.
     */
    private static unzip meNbproject = null;
    private static unzip meFonts = null;
    private static unzip meEffects = null;
    private static unzip meOpc = null;
    private static unzip meBinary = null;
    private static unzip meScriptDebugWin = null;
    private static unzip meScriptDebugMac = null;
    private static unzip meScriptDebugLinux = null;
    private static unzip meNodeSources = null;
    private static unzip meNodeModules = null;
    private static unzip meOnvif = null;
    private static unzip meSounds = null;
    private static unzip meAlmType = null;
    private static unzip meComponents = null;
    private static unzip meWWW = null;
    private static unzip meHTML = null;
    private static unzip mePythonScript = null;

    /**
     * Set to true by stopRunning; nothing in this class sets it back to false, so once raised it
     * stays raised and is exposed through getStop.
     */
    private static volatile boolean stop = false;
    private static unzip meLAF = null;

    /**
     * Returns the raw number of started tasks counted in running that have not yet finished; zero
     * means none of those tasks is in flight.
     */
    public static int getRunning() {
        return running;
    }

    /**
     * True while at least one createScriptDebug task has started and not yet finished.
     */
    public static boolean getRunningScriptDebug() {
        return runningScriptDebug > 0;
    }

    /**
     * True while any task counted in runningAfter (node sources, node modules, Onvif, jsdoc) is
     * still working.
     */
    public static boolean getRunningAfter() {
        return runningAfter > 0;
    }

    public static boolean getStop() {
        return stop;
    }

    /**
     * Sets the global flag first, then the stop flag of each extractor that already exists. A task
     * that has not yet reached its new unzip assignment when this runs gets a fresh instance that
     * this pass never touched.
     */
    public static void stopRunning() {
        stop = true;
        // Each null check is needed because an extractor field is assigned only once its kind of
        // archive has actually started extracting.
        if (meNbproject != null) {
            meNbproject.stop = true;
        }
        if (meFonts != null) {
            meFonts.stop = true;
        }
        if (meEffects != null) {
            meEffects.stop = true;
        }
        if (meOpc != null) {
            meOpc.stop = true;
        }
        if (meBinary != null) {
            meBinary.stop = true;
        }
        if (meScriptDebugWin != null) {
            meScriptDebugWin.stop = true;
        }
        if (meScriptDebugMac != null) {
            meScriptDebugMac.stop = true;
        }
        if (meScriptDebugLinux != null) {
            meScriptDebugLinux.stop = true;
        }
        if (meNodeSources != null) {
            meNodeSources.stop = true;
        }
        if (meNodeModules != null) {
            meNodeModules.stop = true;
        }
        if (meSounds != null) {
            meSounds.stop = true;
        }
        if (meAlmType != null) {
            meAlmType.stop = true;
        }
        if (meComponents != null) {
            meComponents.stop = true;
        }
        if (meWWW != null) {
            meWWW.stop = true;
        }
        if (meHTML != null) {
            meHTML.stop = true;
        }
        if (meOnvif != null) {
            meOnvif.stop = true;
        }
        if (mePythonScript != null) {
            mePythonScript.stop = true;
        }
        if (meLAF != null) {
            meLAF.stop = true;
        }
    }

    /**
     * Create a project
     *
     * @param path
     */
    public static void createNbproject(String path) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "nbproject.zip";
        // Runs in the caller's thread and is not counted in running. The return value is ignored
        // and dirPath is null, so extraction into path happens on every call, whether or not the
        // zip was copied again.
        kopirujZBundle(file, false, null);
        //smazani adresare
        new Utility().deleteDir(path);
        try {
            Thread.sleep(2000);
        } catch (Exception ex) {
            data.printStackTrace(ex);
        }
        //rozbaleni
        File archiveIs = new File(data.getHomeDir() + File.separator + file);
        // The extraction target is the caller's path, not a directory taken from data as in the
        // other methods.
        File homedir = new File(path);

        // The unzip constructor argument is false here and for most kinds; components, www, HTML,
        // look-and-feel and Python script extraction pass true instead.
        meNbproject = new unzip(false);
        meNbproject.unzipArchive(archiveIs, homedir);

        if (ProjectData.DEBUG) {
            System.out.println("...... create from zip nbproject");
        }
    }

    /**
     * Create a project for script
     */
    public static void createNbprojectScriptPrepare() {
        // The counter is raised before the thread starts, so getRunning already counts this task
        // when the method returns, even if the thread has not yet been scheduled.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
                String file = "nbprojectScript.zip";
                // Only copies the archive to the home directory; nothing is extracted here, so the
                // copied zip is left for other code to use.
                kopirujZBundle(file, false, null);

                synchronized (zamekRunning) {
                    // The decrement is guarded so that running never goes below zero.
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Fonts
     *
     * @param always
     */
    public static void createFonts(boolean always) {
        // Counted in running; the work itself is done by createFontsMake on the new thread.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lambda reads the effectively final parameter always, which the new thread
                // captures.
                createFontsMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Fonts
     *
     * @param always
     */
    public static void createFontsMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "defaultFonts.zip";
        // rozbalit is true when the zip was copied, or when the fonts directory is missing, not a
        // directory, or empty; kopirujZBundle returns a boolean, so the unboxing here never meets
        // null.
        Boolean rozbalit = kopirujZBundle(file, always, data.getFontsDir());

        //rozbaleni
        if (rozbalit) {
            //smazani adresare
            new Utility().deleteDir(data.getFontsDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getFontsDir());

            meFonts = new unzip(false);
            meFonts.unzipArchive(archiveIs, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip defaultFonts");
            }
        }
    }

    /**
     * Create Effects
     *
     * @param always
     */
    public static void createEffects(boolean always) {
        // Same counting pattern as createFonts, with createEffectsMake doing the work.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createEffectsMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Effects
     *
     * @param always
     */
    public static void createEffectsMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "effects.zip";
        // Extraction target and the emptiness check both use the effects directory from data.
        Boolean rozbalit = kopirujZBundle(file, always, data.getRenvimexEffDir());

        //rozbaleni
        if (rozbalit) {
            //smazani adresare
            new Utility().deleteDir(data.getRenvimexEffDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getRenvimexEffDir());

            meEffects = new unzip(false);
            meEffects.unzipArchive(archiveIs, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip effects");
            }
        }
    }

    /**
     * Create Opc
     *
     * @param always
     */
    public static void createOpc(boolean always) {
        // Same counting pattern; the work is done by createOpcMake.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createOpcMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Opc
     *
     * @param always
     */
    public static void createOpcMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "opcBrowser.zip";
        // Extraction is skipped when the zip has the same size as before and the OPC browser
        // directory already has content.
        Boolean rozbalit = kopirujZBundle(file, always, data.getOpcBrowserDir());

        //rozbaleni
        if (rozbalit) {
            Utility utility = new Utility();
            //smazani adresare
            utility.deleteDir(data.getOpcBrowserDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getOpcBrowserDir());

            meOpc = new unzip(false);
            meOpc.unzipArchive(archiveIs, homedir);
            // After extraction only the current platform's subdirectory is kept: Windows deletes
            // the Linux and Mac folders, Linux and Mac mark their own opcBrowserstatic executable
            // and delete the other two. On any other OS nothing is deleted.
            if (OS.isWindows()) {
                utility.deleteDir(data.getOpcBrowserLinDir());
                utility.deleteDir(data.getOpcBrowserMacDir());
            } else {
                if (OS.isLinux()) {
                    File f = new File(data.getOpcBrowserLinDir(), "opcBrowserstatic");
                    try {
                        // setExecutable reports failure through its boolean result, which is
                        // ignored; the catch only absorbs exceptions such as a SecurityException,
                        // so a failed permission change goes unnoticed here.
                        f.setExecutable(true);
                    } catch (Exception e) {
                    }
                    utility.deleteDir(data.getOpcBrowserWinDir());
                    utility.deleteDir(data.getOpcBrowserMacDir());
                } else if (OS.isMacOSX()) {
                    File f = new File(data.getOpcBrowserMacDir(), "opcBrowserstatic");
                    try {
                        f.setExecutable(true);
                    } catch (Exception e) {
                    }
                    utility.deleteDir(data.getOpcBrowserWinDir());
                    utility.deleteDir(data.getOpcBrowserLinDir());
                }
            }

            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip plccmd");
            }
        }
    }

    /**
     * Create binaries
     *
     * @param always
     */
    public static void createBinary(boolean always) {
        // Same counting pattern; the work is done by createBinaryMake.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createBinaryMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create binaries
     *
     * @param always
     */
    public static void createBinaryMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "binary.zip";
        // Uses the base binary directory for both the emptiness check and extraction; platform
        // subfolders are chosen afterwards through the two-argument getBinaryDir.
        Boolean rozbalit = kopirujZBundle(file, always, data.getBinaryDir());

        //rozbaleni
        if (rozbalit) {
            Utility utility = new Utility();
            //smazani adresare
            utility.deleteDir(data.getBinaryDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }

            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getBinaryDir());

            meBinary = new unzip(false);
            meBinary.unzipArchive(archiveIs, homedir);

            // Keeps only the subfolder for the running OS: Windows keeps win64, macOS keeps mac,
            // Linux keeps lin64. Example: on Linux the lin64 gnuplot file is marked executable,
            // then the win64 and mac folders are deleted.
            if (OS.isWindows()) {
                utility.deleteDir(data.getBinaryDir("lin64", null));
                utility.deleteDir(data.getBinaryDir("mac", null));
            } else if (OS.isMacOSX()) {
                File f = new File(data.getBinaryDir("mac", "gnuplot"), "gnuplot");
                try {
                    f.setExecutable(true);
                } catch (Exception e) {
                }
                //smaz urcite adresare
                utility.deleteDir(data.getBinaryDir("lin64", null));
                utility.deleteDir(data.getBinaryDir("win64", null));
            } else if (OS.isLinux()) {
                File f = new File(data.getBinaryDir("lin64", "gnuplot"), "gnuplot");
                try {
                    f.setExecutable(true);
                } catch (Exception e) {
                }
                //smaz urcite adresare
                utility.deleteDir(data.getBinaryDir("win64", null));
                utility.deleteDir(data.getBinaryDir("mac", null));
            }

            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip binary");
            }
        }
    }

    /**
     * Create ScriptDebugWin
     *
     * @param always
     */
    public static void createScriptDebugWin(boolean always) {
        // Raises both counters inside the same lock, so no reader can see running lowered while
        // runningScriptDebug is still raised for this task.
        synchronized (zamekRunning) {
            running++;
            runningScriptDebug++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createScriptDebugWinMake(always);
                // Both counters are lowered inside the same lock, each one guarded so it never
                // goes below zero.
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                    if (runningScriptDebug > 0) {
                        runningScriptDebug--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Ssource file Debug
     *
     * @param always
     */
    public static void createScriptDebugWinMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "scriptDebugWin.zip";
        // The Windows debug bundle is a zip extracted straight into the debug directory; no
        // permissions are changed afterwards.
        Boolean rozbalit = kopirujZBundle(file, always, data.getDebugDir());

        //rozbaleni
        if (rozbalit) {
            //smazani adresare
            new Utility().deleteDir(data.getDebugDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getDebugDir());

            meScriptDebugWin = new unzip(false);
            meScriptDebugWin.unzipArchive(archiveIs, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip scriptDebugWin");
            }
        }
    }

    /**
     * Create ScriptDebugMac
     *
     * @param always
     */
    public static void createScriptDebugMac(boolean always) {
        // Same double counting as createScriptDebugWin.
        synchronized (zamekRunning) {
            running++;
            runningScriptDebug++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createScriptDebugMacMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                    if (runningScriptDebug > 0) {
                        runningScriptDebug--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Ssource file Debug
     *
     * @param always
     */
    public static void createScriptDebugMacMake(boolean always) {
        // ProjectData.IsNodeDirMac selects the layout. When true, a tar.gz named after
        // ProjectData.NodeDirMac is unpacked and the executables sit under debugDir/<name>/bin.
        // Otherwise scriptDebugMac.zip is unzipped and they sit in debugDir/mac.
        if (ProjectData.IsNodeDirMac) {
            String name = ProjectData.NodeDirMac;
            String file = name + ".tar.gz";
            // The archive name is derived from the configured folder name, for example name "abc"
            // gives "abc.tar.gz" in both the resource lookup and the home directory.
            Boolean rozbalit = kopirujZBundle(file, always, data.getDebugDir());

            if (rozbalit) {
                //smazat adresar
                new Utility().deleteDir(data.getDebugDir());
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {
                    data.printStackTrace(ex);
                }

                File archiveIs = new File(data.getHomeDir() + File.separator + file);
                meScriptDebugMac = new unzip(false);
                try {
                    // extractTarGz takes the target as a path string and can throw; any exception
                    // skips the permission changes and the debug message and is only logged.
                    meScriptDebugMac.extractTarGz(archiveIs, data.getDebugDir());

                    // The layout debugDir/<name>/bin/node is expected inside the archive, so the
                    // tar.gz must unpack into a top-level folder with the same name as
                    // ProjectData.NodeDirMac.
                    File f = new File(data.getDebugDir() + File.separator + name + File.separator + "bin", "node");
                    try {
                        f.setExecutable(true);
                    } catch (Exception e) {
                    }
                    f = new File(data.getDebugDir() + File.separator + name + File.separator + "bin", "npm");
                    try {
                        f.setExecutable(true);
                    } catch (Exception e) {
                    }
                    // npm-cli.js is also marked executable because the npm entry in bin may reach
                    // it; each permission change is attempted independently, and a failure on one
                    // does not stop the next.
                    f = new File(data.getDebugDir() + File.separator + name + File.separator + "lib" + File.separator + "node_modules" + File.separator + "npm" + File.separator + "bin", "npm-cli.js");
                    try {
                        f.setExecutable(true);
                    } catch (Exception e) {
                    }

                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from " + name + ".zip");
                    }
                } catch (Exception ex) {
                    data.printStackTrace(ex);
                }
            }
        } else {
            //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
            String file = "scriptDebugMac.zip";
            // Fallback when no node folder name is configured: the zip variant is copied and
            // checked against the same debug directory.
            Boolean rozbalit = kopirujZBundle(file, always, data.getDebugDir());

            //rozbaleni
            if (rozbalit) {
                //smazani adresare
                new Utility().deleteDir(data.getDebugDir());
                try {
                    Thread.sleep(2000);
                } catch (Exception ex) {
                    data.printStackTrace(ex);
                }
                File archiveIs = new File(data.getHomeDir() + File.separator + file);
                File homedir = new File(data.getDebugDir());

                meScriptDebugMac = new unzip(false);
                meScriptDebugMac.unzipArchive(archiveIs, homedir);

                // In the zip layout node, npm and npm-cli.js all sit flat in the mac subfolder of
                // the debug directory.
                File f = new File(data.getDebugDir() + File.separator + "mac", "node");
                try {
                    f.setExecutable(true);
                } catch (Exception e) {
                }

                f = new File(data.getDebugDir() + File.separator + "mac", "npm");
                try {
                    f.setExecutable(true);
                } catch (Exception e) {
                }

                f = new File(data.getDebugDir() + File.separator + "mac", "npm-cli.js");
                try {
                    f.setExecutable(true);
                } catch (Exception e) {
                }

                if (ProjectData.DEBUG) {
                    System.out.println("...... create from zip scriptDebugMac");
                }
            }
        }
    }

    /**
     * Create ScriptDebugLinux
     *
     * @param always
     */
    public static void createScriptDebugLinux(boolean always) {
        // Same double counting as createScriptDebugWin.
        synchronized (zamekRunning) {
            running++;
            runningScriptDebug++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createScriptDebugLinuxMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                    if (runningScriptDebug > 0) {
                        runningScriptDebug--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create ScriptDebugLinux
     *
     * @param always
     */
    public static void createScriptDebugLinuxMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String name = ProjectData.NodeDirLinux64;
        String file = name + ".tar.gz";
        // Linux always uses the tar.gz named after ProjectData.NodeDirLinux64; unlike macOS there
        // is no zip fallback.
        Boolean rozbalit = kopirujZBundle(file, always, data.getDebugDir());

        //rozbaleni
        if (rozbalit) {
            //smazat adresare
            new Utility().deleteDir(data.getDebugDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            meScriptDebugLinux = new unzip(false);
            try {
                // Any extraction exception skips the permission changes below and is only logged;
                // the deleted debug directory is then not restored.
                meScriptDebugLinux.extractTarGz(archiveIs, data.getDebugDir());

                File f = new File(data.getDebugDir() + File.separator + name + File.separator + "bin", "node");
                try {
                    f.setExecutable(true);
                } catch (Exception e) {
                }
                f = new File(data.getDebugDir() + File.separator + name + File.separator + "bin", "npm");
                try {
                    f.setExecutable(true);
                } catch (Exception e) {
                }
                f = new File(data.getDebugDir() + File.separator + name + File.separator + "lib" + File.separator + "node_modules" + File.separator + "npm" + File.separator + "bin", "npm-cli.js");
                try {
                    f.setExecutable(true);
                } catch (Exception e) {
                }

                if (ProjectData.DEBUG) {
                    System.out.println("...... create from " + name + ".zip");
                }
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
        }
    }

    /**
     * Create node sources file (nodejs)
     *
     * @param always
     */
    public static void createNodeSources(boolean always) {
        // Counted only in runningAfter, so getRunning and getRunningScriptDebug do not reflect
        // this task.
        synchronized (zamekRunning) {
            runningAfter++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createNodeSourcesMake(always);
                synchronized (zamekRunning) {
                    if (runningAfter > 0) {
                        runningAfter--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create node sources file (nodejs)
     *
     * @param always
     */
    public static void createNodeSourcesMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "nodeSources.zip";
        // Extraction follows the shared rule: a new copy of the zip, or a missing or empty node
        // sources directory.
        Boolean rozbalit = kopirujZBundle(file, always, data.getNodeSourcesDir());

        //rozbaleni
        if (rozbalit) {
            //smazani adresare
            new Utility().deleteDir(data.getNodeSourcesDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getNodeSourcesDir());

            meNodeSources = new unzip(false);
            meNodeSources.unzipArchive(archiveIs, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip nodeSources");
            }
        }
    }

    /**
     * Create node modules
     *
     * @param always
     */
    public static void createNodeModules(boolean always) {
        // Counted only in runningAfter, like createNodeSources.
        synchronized (zamekRunning) {
            runningAfter++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createNodeModulesMake(always);
                synchronized (zamekRunning) {
                    if (runningAfter > 0) {
                        runningAfter--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create node modules
     *
     * @param always
     */
    public static void createNodeModulesMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "nodeModules.zip";
        // Extraction follows the shared rule for the node modules directory.
        Boolean rozbalit = kopirujZBundle(file, always, data.getNodeModulesDir());

        //rozbaleni
        if (rozbalit) {
            //smazani adresare
            new Utility().deleteDir(data.getNodeModulesDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getNodeModulesDir());

            meNodeModules = new unzip(false);
            meNodeModules.unzipArchive(archiveIs, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip nodeModules");
            }
        }
    }

    /**
     * Create Onvif
     *
     * @param always
     */
    public static void createOnvif(boolean always) {
        // Counted only in runningAfter; the worker method is private, so the threaded entry point
        // is the only way in from outside.
        synchronized (zamekRunning) {
            runningAfter++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createOnvifMake(always);
                synchronized (zamekRunning) {
                    if (runningAfter > 0) {
                        runningAfter--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Onvif
     *
     * @param always
     */
    private static void createOnvifMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "onvif.zip";
        // Extraction follows the shared rule for the Onvif directory.
        Boolean rozbalit = kopirujZBundle(file, always, data.getOnvifDir());

        //rozbaleni
        if (rozbalit) {
            //smazani adresare
            new Utility().deleteDir(data.getOnvifDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getOnvifDir());

            meOnvif = new unzip(false);
            meOnvif.unzipArchive(archiveIs, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip onvif");
            }
        }
    }

    /**
     * Create Sounds
     *
     * @param always
     */
    public static void createSounds(boolean always) {
        // Counted in running; the work is done by createSoundsMake.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createSoundsMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Sounds
     *
     * @param always
     */
    public static void createSoundsMake(boolean always) {
        //nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "defaultSounds.zip";
        // Extraction follows the shared rule for the default sounds directory.
        Boolean rozbalit = kopirujZBundle(file, always, data.getSoundDefaultDir());

        //rozbaleni
        if (rozbalit) {
            //smazani adresare
            new Utility().deleteDir(data.getSoundDefaultDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getSoundDefaultDir());

            meSounds = new unzip(false);
            meSounds.unzipArchive(archiveIs, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip defaultSounds");
            }
        }
    }

    /**
     * Create AlmType
     *
     * @param always
     */
    public static void createAlmType(boolean always) {
        // Counted in running; the work is done by createAlmTypeMake.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createAlmTypeMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create AlmType
     *
     * @param always
     */
    public static void createAlmTypeMake(boolean always) {
        // nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "alarmType.zip";
        // The resource is alarmType.zip, extracted into the directory returned by getAlmTypeDir.
        Boolean rozbalit = kopirujZBundle(file, always, data.getAlmTypeDir());

        //rozbaleni
        if (rozbalit) {
            // smazani adresare
            new Utility().deleteDir(data.getAlmTypeDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archiveIs = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getAlmTypeDir());

            meAlmType = new unzip(false);
            meAlmType.unzipArchive(archiveIs, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip alarmType");
            }
        }
    }

    /**
     * Create Components
     *
     * @param always
     */
    public static void createComponents(boolean always) {
        // Counted in running; the work is done by createComponentsMake.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createComponentsMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Components
     *
     * @param always
     */
    public static void createComponentsMake(boolean always) {
        // nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "components.zip";
        // The components archive is checked against and extracted into the directory returned by
        // getRenvimexLibDir.
        Boolean rozbalit = kopirujZBundle(file, always, data.getRenvimexLibDir());

        //rozbaleni
        if (rozbalit) {
            // smazani adresare
            new Utility().deleteDir(data.getRenvimexLibDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archive = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getRenvimexLibDir());

            // This extractor is built with true, unlike the fonts, effects and binary ones.
            meComponents = new unzip(true);
            meComponents.unzipArchive(archive, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip components");
            }
        }
    }

    /**
     * Create WWW
     *
     * @param always
     */
    public static void createWWW(boolean always) {
        // Counted in running; the work is done by createWWWMake.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createWWWMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create WWW
     *
     * @param always
     */
    public static void createWWWMake(boolean always) {
        // nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "www.zip";
        // Extraction follows the shared rule for the WWW directory.
        Boolean rozbalit = kopirujZBundle(file, always, data.getWWWDir());

        //rozbaleni
        if (rozbalit) {
            // smazani adresare
            new Utility().deleteDir(data.getWWWDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archive = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getWWWDir());

            meWWW = new unzip(true);
            meWWW.unzipArchive(archive, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip www");
            }
        }
    }

    /**
     * Create WWWAMIT
     *
     * @param always
     */
    public static void createWWWAMIT(boolean always) {
        // Counted in running, but the thread only copies the archive.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "wwwAMIT.zip";
                // The WWW directory passed here can only change the return value, and that value
                // is discarded, so wwwAMIT.zip is copied when its size differs (or always is true)
                // and is never extracted by this method.
                kopirujZBundle(file, always, data.getWWWDir());

                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create HTML
     *
     * @param always
     */
    public static void createHTML(boolean always) {
        // Counted in running; the work is done by createHTMLMake.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createHTMLMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create HTML
     *
     * @param always
     */
    public static void createHTMLMake(boolean always) {
        // nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "HTML.zip";
        // Extraction follows the shared rule for the HTML directory.
        Boolean rozbalit = kopirujZBundle(file, always, data.getHtmlDir());

        //rozbaleni
        if (rozbalit) {
            // smazani adresare
            new Utility().deleteDir(data.getHtmlDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            File archive = new File(data.getHomeDir() + File.separator + file);
            File homedir = new File(data.getHtmlDir());

            meHTML = new unzip(true);
            meHTML.unzipArchive(archive, homedir);

            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip html");
            }
        }
    }

    /**
     * Empties the Editors folder under the config directory given by the netbeans.user system
     * property: deletes it, waits 2000 ms, then recreates it empty. mkdirs also creates any
     * missing parent folders.
     */
    public static void removeLaFFiles() {
        String user_dir = System.getProperty("netbeans.user");
        String path = user_dir + File.separator + "config" + File.separator + "Editors";
        // smazani adresare
        new Utility().deleteDir(path);
        try {
            Thread.sleep(2000);
        } catch (Exception ex) {
            data.printStackTrace(ex);
        }
        // create directories
        File f = new File(path);
        f.mkdirs();
    }

    /**
     * Runs in the caller's thread and is not counted by any counter. isLight is unboxed, so a null
     * argument throws before anything is copied; true picks lightlaf.zip, false picks darklaf.zip.
     */
    public static void createLaFFiles(Boolean isLight) {
        String file = "darklaf.zip";
        if (isLight) {
            file = "lightlaf.zip";
        }

        // nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        kopirujZBundle(file, false, null);

        // The Editors folder is cleared before extraction, so files from the previously chosen
        // theme do not mix with the new one.
        removeLaFFiles();

        //vytvor menicku .nbattrs
        String user_dir = System.getProperty("netbeans.user");
        String nbattrs = user_dir + File.separator + "config" + File.separator + ".nbattrs";
        File nbattrsFile = new File(nbattrs);
        // The old .nbattrs is always removed, so for the light theme the file is simply absent
        // after this method.
        if (nbattrsFile.exists()) {
            nbattrsFile.delete();
        }
        // Only the dark theme writes a fresh .nbattrs, which sets the editor's current font and
        // color profile attribute on the Editors folder.
        if (!isLight) {
            String template = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE attributes PUBLIC \"-//NetBeans//DTD DefaultAttributes 1.0//EN\" \"http://www.netbeans.org/dtds/attributes-1_0.dtd\">\n<attributes version=\"1.0\">\n    <fileobject name=\"Editors\">\n        <attr name=\"currentFontColorProfile\" stringvalue=\"FlatLaf Dark\"/>\n    </fileobject>\n</attributes>";
            // try-with-resources closes the writer; if the config folder cannot be opened for
            // writing, the FileNotFoundException is swallowed and no attribute file is written.
            try (PrintWriter out = new PrintWriter(nbattrs)) {
                out.println(template);
            } catch (FileNotFoundException e) {
            }
        }

        String path = user_dir + File.separator + "config" + File.separator + "Editors";

        // Extraction always runs regardless of whether kopirujZBundle copied anything, because its
        // result is not kept.
        File archive = new File(data.getHomeDir() + File.separator + file);
        File homedir = new File(path);

        meLAF = new unzip(true);
        meLAF.unzipArchive(archive, homedir);

        if (ProjectData.DEBUG) {
            System.out.println("...... create from zip html");
        }

    }

    /**
     * Counted only in runningAfter; the work is done by createJsdocMake.
     */
    public static void createJsdoc(boolean always) {
        synchronized (zamekRunning) {
            runningAfter++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createJsdocMake(always);
                synchronized (zamekRunning) {
                    if (runningAfter > 0) {
                        runningAfter--;
                    }
                }
            }
        }
        ).start();
    }

    public static void createJsdocMake(boolean always) {
        String file = "jsdoc-ast.json";
        // dirPath is null, so rozbalit is true only when the JSON file was copied. Example: on a
        // first run the file is missing, so it is copied and parsed; on a later run with the same
        // size and an existing viewScriptDoc.src the method returns early.
        Boolean rozbalit = kopirujZBundle(file, always, null);
        // A copy that is unchanged still triggers regeneration when the serialized output is
        // missing.
        if (!rozbalit && new File(data.getHomeDir(), "viewScriptDoc.src").exists()) {
            return;
        }
        makeJsDoc(file);

        if (ProjectData.DEBUG) {
            System.out.println("...... create from jsdoc-ast.json");
        }
    }

    /**
     * Holds one parsed JSON entry until its category list is sorted and converted into a
     * FunctData.
     */
    private static class DataDoc {

        String name;
        String description;
        String examples;

        public DataDoc(String name, String description, String examples) {
            this.name = name;
            this.description = description;
            this.examples = examples;
        }
    }

    /**
     * Reads the JSON array, drops entries marked undocumented or without a category, and groups
     * the rest by category. It then sorts categories and entries by name and writes a List of
     * CategoryData with Java serialization. If parsing fails as a whole, the map stays empty and
     * an empty list is still written.
     */
    private static void makeJsDoc(String file) {
        Map<String, LinkedList<DataDoc>> map = new HashMap<>();
        try {
            String text = FileUtils.readFileToString(new File(data.getHomeDir(), file), "UTF-8");
            JSONArray array = (JSONArray) new JSONParser().parse(text);
            // Each element has its own try, so an element that throws, for example one with no
            // description or no examples array, is logged and skipped while the remaining elements
            // are still processed.
            for (int i = 0; i < array.size(); i++) {
                try {
                    JSONObject jobj = (JSONObject) array.get(i);
                    // The flag is read as a Boolean, so a missing key gives null and the entry is
                    // kept; only an explicit true skips it.
                    Boolean b = (Boolean) jobj.get("undocumented");
                    if (b != null && b) {
                        continue;
                    }
                    String category = (String) jobj.get("category");
                    if (category == null || category.isEmpty()) {
                        continue;
                    }
                    String name = (String) jobj.get("name");
                    String description = (String) jobj.get("description");
                    // Newlines become HTML line breaks; for example "a\nb" becomes
                    // "<html>a<br>b</html>".
                    description = "<html>" + description.replace("\n", "<br>") + "</html>";
                    JSONArray examplesArr = (JSONArray) jobj.get("examples");
                    String examples = "";
                    // Examples are joined with single newlines and no trailing separator; ["x",
                    // "y"] gives "x\ny", and an empty array gives "".
                    for (int j = 0; j < examplesArr.size(); j++) {
                        if (!examples.isEmpty()) {
                            examples += "\n";
                        }
                        examples += (String) examplesArr.get(j);
                    }
                    // Get-or-create for the category list; putting it back every time is harmless
                    // because it is the same list object once created.
                    LinkedList<DataDoc> list = map.get(category);
                    if (list == null) {
                        list = new LinkedList<>();
                    }
                    list.add(new DataDoc(name, description, examples));
                    map.put(category, list);
                } catch (Exception ex) {
                    data.printStackTrace(ex);
                }
            }
        } catch (Exception ex) {
            data.printStackTrace(ex);
        }

        // Categories are emitted in ascending String order, which is case-sensitive, so uppercase
        // names sort before lowercase ones.
        List<String> listSort = new ArrayList<>(map.keySet());
        Collections.sort(listSort);

        List<HelpStructs.CategoryData> lst = new ArrayList<>();
        for (String category : listSort) {
            LinkedList<DataDoc> list = map.get(category);
            // Entries in each category are ordered by name with String.compareTo, the same
            // case-sensitive order used for the categories.
            Collections.sort(list, new Comparator<DataDoc>() {
                @Override
                public int compare(DataDoc o1, DataDoc o2) {
                    return o1.name.compareTo(o2.name);
                }
            });
            HelpStructs.CategoryData catdata = new HelpStructs.CategoryData();
            catdata.category = category;
            catdata.toolTip = "";
            for (DataDoc dataDoc : list) {
                // The constructor receives name, examples, description and two empty strings in
                // that order; the examples come before the description.
                catdata.funct.add(
                        new HelpStructs.FunctData(dataDoc.name, dataDoc.examples, dataDoc.description, "", ""));
            }
            lst.add(catdata);
        }

        // Closing the ObjectOutputStream in finally also closes the FileOutputStream it wraps; a
        // failure while closing is ignored.
        ObjectOutputStream out = null;
        try {
            // The output path is the same file that createJsdocMake checks for existence before it
            // decides to skip regeneration.
            String ffa = data.getHomeDir() + File.separator + "viewScriptDoc.src";
            FileOutputStream fos = new FileOutputStream(ffa);
            out = new ObjectOutputStream(fos);
            out.writeObject(lst);
            out.flush();
        } catch (Exception ex) {
            data.printStackTrace(ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                /*ignore close exception*/ }
        }
    }

    /**
     * Create Python Script
     *
     * @param always
     */
    public static void createPythonScript(boolean always) {
        // Counted in running; the work is done by createPythonScriptMake.
        synchronized (zamekRunning) {
            running++;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                createPythonScriptMake(always);
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        }
        ).start();
    }

    /**
     * Create Python Script
     *
     * @param always
     */
    public static void createPythonScriptMake(boolean always) {
        // nejdriv zkopiruje zip soubor aby v nem mohl delat zmeny
        String file = "pythonScript.zip";
        Boolean rozbalit = kopirujZBundle(file, always, data.getPythonScriptDir());

        //rozbaleni
        if (rozbalit) {
            // smazani adresare
            new Utility().deleteDir(data.getPythonScriptDir());
            try {
                Thread.sleep(2000);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            // Built with the two-argument File constructor, which gives the same path as joining
            // the home directory and name with the separator.
            File archive = new File(data.getHomeDir(), file);
            File homedir = new File(data.getPythonScriptDir());

            mePythonScript = new unzip(true);
            mePythonScript.unzipArchive(archive, homedir);
            if (ProjectData.DEBUG) {
                System.out.println("...... create from zip pythonScript");
            }
        }
    }

    /**
     * Copy the zip file from the bundle to home directory
     *
     * @param file
     * @param always - Copy for sure. Otherwise, copy only if the length differs
     * (primitive test)
     * @param dirPath - Target directory of the extraction; if it is missing or
     * empty, the extraction is forced. It can be null if no such check is wanted
     * @return - It returns true for unzip from .zip to really happen
     */
    private static Boolean kopirujZBundle(String file, boolean always, String dirPath) {
        // ret stays false unless the try block reaches its end, so an unexpected exception during
        // the check or copy yields false; the directory check below can still force it to true.
        boolean ret = false;

        // The lock covers only the size comparison and copy; the directory check after it runs
        // unlocked, since it only reads the target directory.
        synchronized (zamekBundle) {
            try {
                File f = new File(data.getHomeDir() + File.separator + file);
                //Copy only if the length differs (primitive test)
                //Zkopiruj jenom pokud se lisi delka (primitivni test)
                Boolean kopiruj = true;
                // With always true, or with no copy in the home directory yet, kopiruj stays true
                // and the resource is copied unconditionally.
                if (!always && f.exists()) {
                    InputStream is = loader.class.getResourceAsStream("zip/" + file);
                    try {
                        // available() on the resource stream stands in for its length. Example: a
                        // 1000-byte home copy and a stream reporting 1000 skip the copy. If the
                        // resource cannot be opened or read, the exception is swallowed and
                        // kopiruj stays true.
                        if (f.length() == is.available()) {
                            kopiruj = false;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
                if (kopiruj) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        //copy
                        in = loader.class.getResourceAsStream("zip/" + file);
                        // FileOutputStream truncates any existing home copy before the bytes are
                        // written.
                        out = new FileOutputStream(f);
                        // A failed copy is only logged; flow continues to flush and close, and ret
                        // below still reports true, because ret reflects that a copy was
                        // attempted, not that it succeeded.
                        try {
                            IOUtils.copy(in, out);
                        } catch (Exception ex) {
                            data.printStackTrace(ex);
                        }
                        out.flush();
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    } finally {
                        // The two streams are closed in separate try blocks, so a failure closing
                        // the input does not prevent the output from being closed.
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException ex) {
                            /*ignore close exception*/ }

                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException ex) {
                            /*ignore close exception*/ }
                    }
                }
                ret = kopiruj;
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
        }
        //if the target directory is missing or empty, force the extraction
        if (dirPath != null && !dirPath.isBlank()) {
            File dir = new File(dirPath);
            // Thanks to short-circuit evaluation, list() is reached only for an existing
            // directory, where it returns an array rather than null.
            if (!dir.exists() || !dir.isDirectory() || dir.list().length == 0) {
                ret = true;
            }
        }
        return ret;
    }

}
