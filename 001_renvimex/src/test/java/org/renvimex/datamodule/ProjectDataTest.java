/*
 * Tests ProjectData reading and writing through Project, using a copy of the example project
 * inside a JUnit temporary folder, so writes never reach the example. The tests cover reading each
 * part of a project, a round trip of settings and recipes with project.json left byte-identical, a
 * project made of only {}, and the IOException for a folder without project.json.
 */
package org.renvimex.datamodule;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvimex.datamodule.project.Project;

import static org.junit.Assert.*;

public class ProjectDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A copy of the README's example project. */
    public static File exampleProject(File dir) throws Exception {
        // The path is relative to the working directory, so the tests expect to run from the
        // module folder.
        FileUtils.copyDirectory(new File("../example/demo"), dir);
        return dir;
    }

    @Test
    public void readsTheProjectFolder() throws Exception {
        Project project = new Project(exampleProject(tmp.newFolder("demo")));
        ProjectData pd = project.getData();

        assertEquals("demo", project.getName());
        // Index 1 is the example's second connection.
        assertEquals("B_", pd.connections.get(1).prefix);
        assertEquals("BatchName", pd.db.getDbTag().get("Batch@PLC2"));
        assertEquals(1, pd.db.getDbAlias().get("BatchName").getType());
        assertTrue(pd.views.get(0).items.get(2).write);
        assertEquals(2, pd.alarmyCAS.alarms.get(0).severity);
        assertEquals(5, pd.datalogs.datalogs.get(0).tags.get(1).type);
        // The first datalog view is found at 0, and an unknown name gives -1.
        assertEquals(0, pd.datalogViewsIndex("TrendView"));
        assertEquals(-1, pd.datalogViewsIndex("none"));
        // translations is a LinkedHashMap, so its keys keep the order they have in the file.
        assertEquals("[cs, de]", pd.translations.keySet().toString());
        assertEquals("Bread", pd.recipes.get(0).name);
    }

    @Test
    public void writesSettingsAndRecipesBack() throws Exception {
        File dir = exampleProject(tmp.newFolder("demo"));
        String projectJson = FileUtils.readFileToString(new File(dir, "project.json"), "UTF-8");
        ProjectData pd = new Project(dir).getData();

        pd.settings.colsWidthOnline = "{\"msg\":120}";
        // Only user is set to true; every other flag keeps false, which the check on link
        // confirms.
        pd.settings.disabledColumnsOnline = new ProjectData.hiddenColumnsData(true);
        pd.settings.disabledColumnsOnline.user = true;
        pd.writeSettings();
        pd.recipes.get(0).colsWidth = "{\"0\":90}";
        pd.writeRecipes();

        ProjectData again = new Project(dir).getData();
        assertEquals("{\"msg\":120}", again.settings.colsWidthOnline);
        assertTrue(again.settings.disabledColumnsOnline.user);
        assertFalse(again.settings.disabledColumnsOnline.link);
        assertEquals("{\"0\":90}", again.recipes.get(0).colsWidth);
        // Cells untouched by the change must survive the rewrite of recipes.json.
        assertEquals("Water", again.recipes.get(0).items.get(1).get(0));
        // Neither write may touch project.json.
        assertEquals(projectJson, FileUtils.readFileToString(new File(dir, "project.json"), "UTF-8"));
    }

    @Test
    public void aProjectWithOnlyItsFilesCreatedIsEmpty() throws Exception {
        File dir = tmp.newFolder("new");
        // Only project.json exists, so settings and recipes keep their defaults.
        FileUtils.writeStringToFile(new File(dir, "project.json"), "{}", "UTF-8");
        ProjectData pd = new Project(dir).getData();
        assertTrue(pd.views.isEmpty());
        assertTrue(pd.recipes.isEmpty());
        assertNull(pd.settings.colsWidthOnline);
        pd.writeSettings();
        // writeSettings creates settings.json when it is missing.
        assertTrue(new File(dir, "settings.json").exists());
    }

    @Test(expected = java.io.IOException.class)
    public void aFolderWithoutProjectJsonIsNoProject() throws Exception {
        // Without project.json, reading the file throws before any JSON is parsed.
        new Project(tmp.newFolder("other"));
    }
}
