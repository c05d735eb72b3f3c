/*
 * Drives the project window on a real display. It opens an example project, opens a preview dialog
 * for a view, recipe or alarm page, and answers the preview's prepare request by firing the
 * property change the window listens for. It then talks to the preview's bridge directly, read
 * from a private field through reflection and called with JSON strings. This checks tag values,
 * recipe rows and saved column settings; only the last test loads the page in the embedded
 * Chromium.
 */
package org.renvimex.project;

import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvimex.datamodule.ProjectDataTest;
import org.renvimex.property.wwwfxbrowser.TagsTableModel;
import org.renvimex.property.wwwfxbrowser.showFxBrowserPanel;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

/**
 * The project window opens a preview, answers its prepare request and the
 * preview's bridge runs on the answer. Needs a display (Xvfb).
 */
public class ProjectTopComponentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set on the event thread in openProject and used from the test thread afterwards.
     */
    private ProjectTopComponent tc;
    private File dir;
    /**
     * Holds the preview dialog so closePreview can dispose of it; it stays null until preview
     * runs.
     */
    private JDialog dlg;

    @Before
    public void openProject() throws Exception {
        // one CefApp for the JVM: its install stays in target
        System.setProperty("netbeans.user", new File("target/test-userdir").getAbsolutePath());
        // Builds the example project inside this test's temporary folder, so every test starts
        // from the same files.
        dir = ProjectDataTest.exampleProject(tmp.newFolder("demo"));
        // Construction and openProject run on the event thread; checked failures are rethrown as
        // RuntimeException, which invokeAndWait reports as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            tc = new ProjectTopComponent();
            try {
                tc.openProject(dir);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    @After
    public void closePreview() throws Exception {
        // dlg keeps its reference after disposal, so a second call, such as the one made mid-test
        // when saving columns, disposes the same dialog again.
        if (dlg != null) SwingUtilities.invokeAndWait(() -> dlg.dispose());
    }

    /** Opens the preview as a double click does; the platform's window manager hands the prepare request to tc. */
    private showFxBrowserPanel preview(String type, String name) throws Exception {
        ProjectTopComponent.item it = new ProjectTopComponent.item(type, name, name);
        SwingUtilities.invokeAndWait(() -> dlg = tc.showPreview(it));
        // setVisible is queued with invokeLater so the test thread does not wait for it and can go
        // on polling for the prepare dialog.
        SwingUtilities.invokeLater(() -> dlg.setVisible(true));
        showFxBrowserPanel panel = tc.getPreviewPanel();
        // Polls every 50 ms for up to 200 rounds, about 10 seconds, until the prepare dialog
        // exists and is showing.
        for (int i = 0; i < 200 && (panel.getPrepareDlg() == null || !panel.getPrepareDlg().isShowing()); i++) Thread.sleep(50);
        // The property name joins the project name demo, the item type and its name with '#';
        // firing it on tc is the answer the prepare dialog waits for.
        SwingUtilities.invokeAndWait(() -> tc.firePropertyChange("renvimexPrepareProjectWwwData#demo#" + type + "#" + name, false, true));
        // Waits again, up to about 10 seconds, for the prepare dialog to be disposed.
        for (int i = 0; i < 200 && panel.getPrepareDlg().isDisplayable(); i++) Thread.sleep(50);
        assertFalse("the prepare dialog got its answer", panel.getPrepareDlg().isDisplayable());
        return panel;
    }

    /**
     * The field is always looked up on showFxBrowserPanel, so o must be an instance of it.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = showFxBrowserPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static showFxBrowserPanel.Bridge bridge(showFxBrowserPanel panel) throws Exception {
        return (showFxBrowserPanel.Bridge) field(panel, "bridge");
    }

    @Test
    public void theViewAnswerDrivesTheBridge() throws Exception {
        showFxBrowserPanel panel = preview("view", "Main");
        TagsTableModel model = (TagsTableModel) field(panel, "tagsTableModel");
        // The example view has three tags, rows 0 to 2, and column 2 holds each value.
        assertEquals(3, model.getRowCount());
        // The comma in "21,5" comes back as a decimal point in the reply below: 21.5.
        model.setValueAt("21,5", 0, 2);
        model.setValueAt("Rye", 1, 2);
        model.setValueAt("30", 2, 2);

        showFxBrowserPanel.Bridge bridge = bridge(panel);
        // plc1: Temp and Setpoint, plc2 with its prefix: the string Batch
        assertEquals("{\"r\":0,\"1\":{\"s\":1,\"t\":[[21.5],[30]]}}", bridge.l("{\"t\":0,\"rq\":1}"));
        assertEquals("{\"r\":0,\"2\":{\"s\":1,\"t\":[[\"Rye\"]]}}", bridge.l("{\"t\":0,\"rq\":2}"));

        // The escaped JSON writes 42 at position 0 of id 1; the write lands in row 2, while row 0
        // keeps 21.5.
        bridge.l("{\"t\":7,\"json\":\"{\\\"wrids\\\":[{\\\"id\\\":1,\\\"d\\\":[{\\\"pos\\\":0,\\\"val\\\":[42]}]}]}\"}");
        assertEquals("42", model.getValueAt(2, 2));
        assertEquals("21.5", model.getValueAt(0, 2));
    }

    @Test
    public void aRecipeIsWrittenForThePage() throws Exception {
        showFxBrowserPanel panel = preview("recipe", "Bread");
        // The recipe text must contain the Flour row with 500.
        String rcp = bridge(panel).getdataforrecipes();
        assertTrue(rcp, rcp.contains("\"Flour\",\"500\""));
    }

    @Test
    public void saveStoresAlarmAndRecipeColumns() throws Exception {
        showFxBrowserPanel panel = preview("alarms", "Online");
        // The width 120.4 is stored as 120, the hidden user column as true, and settings.json also
        // gets link false.
        bridge(panel).setsizes("{\"type\":\"alarmsonline\",\"name\":\"Online\",\"colNames\":[\"Message\",\"User\"],\"colIds\":[\"msg\",\"user\"],\"colWidths\":[120.4,60],\"hiddenCols\":{\"user\":true}}");
        panel.save();
        String settings = FileUtils.readFileToString(new File(dir, "settings.json"), "UTF-8");
        assertTrue(settings, settings.contains("\"colsWidthOnline\": \"{\\\"msg\\\":120,\\\"user\\\":60}\""));
        assertTrue(settings, settings.contains("\"user\": true"));
        assertTrue(settings, settings.contains("\"link\": false"));
        // Closes the alarm preview before a recipe preview opens on the same window.
        closePreview();

        panel = preview("recipe", "Bread");
        // Here hiddenCols arrives as the string "{}" rather than an object, and the column id col0
        // is saved under the key 0 in recipes.json.
        bridge(panel).setsizes("{\"type\":\"recipeview\",\"name\":\"Bread\",\"colNames\":[\"Ingredient\"],\"colIds\":[\"col0\"],\"colWidths\":[150],\"hiddenCols\":\"{}\"}");
        panel.save();
        String recipes = FileUtils.readFileToString(new File(dir, "recipes.json"), "UTF-8");
        assertTrue(recipes, recipes.contains("\"colsWidth\": \"{\\\"0\\\":150}\""));
    }

    @Test
    public void thePageReadsAndWritesTheView() throws Exception {
        // On other architectures the test is skipped, not failed.
        assumeTrue("the embedded Chromium runs on amd64", "amd64".equals(System.getProperty("os.arch")));
        // Writes the web page files the preview loads, which only this test needs.
        org.renvimex.files.loader.createWWWMake(false);
        showFxBrowserPanel panel = preview("view", "Main");
        javax.swing.JButton save = (javax.swing.JButton) field(panel, "saveButton");
        // Waits up to 30 seconds for the page to read its values, which the panel signals by
        // enabling Save.
        for (int i = 0; i < 300 && !save.isEnabled(); i++) Thread.sleep(100);
        assertTrue("the page read its values through cefQueryl", save.isEnabled());

        TagsTableModel model = (TagsTableModel) field(panel, "tagsTableModel");
        // Calls the page's own setValue, whose value must travel back through the bridge to row 2
        // of the model.
        panel.myJCEF.executeJavaScript("setValue('Setpoint', 42)");
        for (int i = 0; i < 100 && !"42".equals(model.getValueAt(2, 2)); i++) Thread.sleep(100);
        assertEquals("42", model.getValueAt(2, 2));
    }
}
