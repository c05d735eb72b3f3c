/*
 * Checks the loader's one-shot setup steps against a fresh temporary user directory: copying and
 * unpacking the font pack, unpacking the Linux node bundle, serialising the script help, writing
 * the editor colour profiles and writing a project template. Each test calls a loader method, then
 * inspects the files it left under the folders that data derives from the user directory. Every
 * check therefore depends on the property set before each test.
 */
package org.renvimex.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvimex.datamodule.data;
import org.renvimex.datamodule.objects.HelpStructs;

import static org.junit.Assert.*;

public class loaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before every test so that data's home, fonts and debug folders resolve inside this
     * test's own temporary folder.
     */
    @Before
    public void userDir() {
        System.setProperty("netbeans.user", tmp.getRoot().getAbsolutePath());
    }

    @Test
    public void copiesAPackAndUnpacksItOnlyWhenNeeded() throws Exception {
        File zip = new File(data.getHomeDir(), "defaultFonts.zip");
        File placeholder = new File(data.getFontsDir(), "placeholder.txt");

        loader.createFontsMake(false);
        assertTrue(placeholder.exists());
        // Keeps the copied pack bytes so they can be compared after the zip is overwritten with
        // zeros.
        byte[] copied = FileUtils.readFileToByteArray(zip);

        // same length: not copied again
        FileUtils.writeByteArrayToFile(zip, new byte[copied.length]);
        loader.createFontsMake(false);
        // The zeroed zip survives a call without force, which shows the same-length check skipped
        // the copy.
        assertArrayEquals(new byte[copied.length], FileUtils.readFileToByteArray(zip));

        // Passing true forces the copy, so the original pack bytes come back over the zeroed file.
        loader.createFontsMake(true);
        assertArrayEquals(copied, FileUtils.readFileToByteArray(zip));

        // an emptied target folder is unpacked again
        FileUtils.cleanDirectory(new File(data.getFontsDir()));
        loader.createFontsMake(false);
        assertTrue(placeholder.exists());
    }

    @Test
    public void unpacksTheLinuxNodeWithExecutables() {
        loader.createScriptDebugLinuxMake(false);
        File node = new File(data.getDebugDir(), "node-linux-x64/bin/node");
        // Unpacking must leave the execute bit set on both the node binary and the npm script.
        assertTrue(node.canExecute());
        assertTrue(new File(data.getDebugDir(), "node-linux-x64/lib/node_modules/npm/bin/npm-cli.js").canExecute());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void writesTheScriptHelpSortedWithoutUndocumented() throws Exception {
        loader.createJsdocMake(false);
        List<HelpStructs.CategoryData> help;
        // Reads back the list the loader wrote with Java serialisation; the unchecked cast is why
        // the method suppresses the warning.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(data.getHomeDir(), "viewScriptDoc.src")))) {
            help = (List<HelpStructs.CategoryData>) in.readObject();
        }
        // Categories come out in a fixed order, with Page first and Tags last.
        assertEquals("Page", help.get(0).category);
        assertEquals("Tags", help.get(help.size() - 1).category);
        for (HelpStructs.CategoryData cat : help) {
            // Strict less-than means the names within a category are sorted ascending with no
            // duplicates.
            for (int i = 1; i < cat.funct.size(); i++) {
                assertTrue(cat.funct.get(i - 1).name.compareTo(cat.funct.get(i).name) < 0);
            }
            for (HelpStructs.FunctData f : cat.funct) {
                assertTrue(f.description.startsWith("<html>"));
            }
        }
        // Each name is followed by a space, so "cell " rules out any name ending in cell, and
        // "getValue setValue" proves those two names sit next to each other.
        String names = "";
        for (HelpStructs.CategoryData cat : help) {
            for (HelpStructs.FunctData f : cat.funct) names += f.name + " ";
        }
        assertFalse(names.contains("query"));
        assertFalse(names.contains("cell "));
        assertTrue(names.contains("getValue setValue"));
    }

    @Test
    public void writesTheEditorColourProfiles() throws Exception {
        // The colour profiles go under config in the user directory, not under data's home folder.
        File config = new File(tmp.getRoot(), "config");
        loader.createLaFFiles(false);
        assertTrue(new File(config, "Editors/FontsColors/FlatLaf Dark/org-netbeans-modules-editor-settings-CustomFontsColors.xml").exists());
        assertTrue(FileUtils.readFileToString(new File(config, ".nbattrs"), "UTF-8").contains("FlatLaf Dark"));

        // With true, the call removes the dark profile and the .nbattrs file and keeps the
        // NetBeans profile folder.
        loader.createLaFFiles(true);
        assertFalse(new File(config, ".nbattrs").exists());
        assertFalse(new File(config, "Editors/FontsColors/FlatLaf Dark").exists());
        assertTrue(new File(config, "Editors/FontsColors/NetBeans").isDirectory());
    }

    @Test
    public void writesTheProjectTemplate() {
        File nbproject = new File(tmp.getRoot(), "demo/nbproject");
        // Only the folder path is passed, and the call creates project.xml inside it.
        loader.createNbproject(nbproject.getAbsolutePath());
        assertTrue(new File(nbproject, "project.xml").exists());
    }
}
