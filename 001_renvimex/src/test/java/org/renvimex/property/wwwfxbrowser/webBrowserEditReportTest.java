/*
 * Exercises the report designer window. initMe writes an HTML page and its script and style files
 * into the window's temporary directory, and the tests read that page back to check its filled
 * placeholders, embedded sample data and loaded report. The bridge, fetched through reflection,
 * reports the page's modified flag, and the window's lookup then offers a Savable for File > Save.
 * The last test runs the page in the embedded Chromium and checks that saving, closing with Yes
 * and closeEditor each write the .mrt file.
 */
package org.renvimex.property.wwwfxbrowser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.netbeans.api.actions.Savable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvimex.datamodule.ProjectDataTest;
import org.renvimex.datamodule.project.Project;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

/**
 * The designer page prepareHtml writes for a report. Needs a display (Xvfb).
 */
public class webBrowserEditReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project project;
    /**
     * Null until a test opens a window; close reads it to decide whether anything needs closing.
     */
    private webBrowserEditReport tc;

    @Before
    public void project() throws Exception {
        // one CefApp for the JVM: its install stays in target
        System.setProperty("netbeans.user", new File("target/test-userdir").getAbsolutePath());
        project = new Project(ProjectDataTest.exampleProject(tmp.newFolder("demo")));
    }

    @After
    public void close() throws Exception {
        if (tc == null) return;
        tc.isModified = false; // no "save it?" dialog
        // Closing runs on the event thread and is awaited, so the next window starts after the
        // previous one is gone.
        SwingUtilities.invokeAndWait(() -> tc.close());
    }

    private String page(boolean isNew, File report) throws Exception {
        // Closes any window from an earlier call first, so one test can call page twice.
        close();
        SwingUtilities.invokeAndWait(() -> {
            tc = new webBrowserEditReport();
            tc.initMe(project, isNew, report);
        });
        // The HTML file name comes from the private filename field; the page lives beside its
        // scripts in the temporary directory.
        File html = new File(tc.getTempDirectory(), (String) field("filename"));
        // All four script and style files must exist and be non-empty.
        for (String name : new String[]{"stimulsoft.reports.js", "stimulsoft.designer.js", "report.css", "stimulsoft.viewer.office2013.whiteblue.css"}) {
            assertTrue(name, new File(tc.getTempDirectory(), name).length() > 0);
        }
        return FileUtils.readFileToString(html, "UTF-8");
    }

    private Object field(String name) throws Exception {
        Field f = webBrowserEditReport.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(tc);
    }

    private webBrowserEditReport.Bridge bridge() throws Exception {
        return (webBrowserEditReport.Bridge) field("bridge");
    }

    /** What File > Save finds while the report is the active window: a Savable in its lookup. */
    private Savable savable() {
        return tc.getLookup().lookup(Savable.class);
    }

    @Test
    public void fileSaveIsOfferedWhileTheReportIsModified() throws Exception {
        // A window that was never initialised offers no Savable until the bridge reports the
        // report as modified, and "false" removes it again.
        SwingUtilities.invokeAndWait(() -> tc = new webBrowserEditReport());
        assertNull(savable());
        bridge().isReportModified("true");
        assertNotNull(savable());
        bridge().isReportModified("false");
        assertNull(savable());
    }

    private static String between(String doc, String from, String to) {
        // If from is missing, indexOf gives -1, so the search starts at from.length() - 1 instead
        // of failing.
        int i = doc.indexOf(from) + from.length();
        return doc.substring(i, doc.indexOf(to, i));
    }

    @Test
    public void aNewReportGetsTheSampleDataOfTheProject() throws Exception {
        String doc = page(true, new File(project.getDir(), "Sales.mrt"));
        // No replacement marker may remain, so every placeholder in the template was filled.
        assertFalse(doc.contains("__replace__this__for__"));
        assertTrue(doc.contains("var reportName = \"Sales.mrt\";"));
        assertTrue(doc.contains("var reportJson = undefined;"));
        assertTrue(doc.contains("href=\"stimulsoft.designer.office2013.whiteblue.css\""));

        // The sample data is cut out between "var sampleData = " and the semicolon before "var
        // dark", then parsed as JSON.
        JsonObject data = JsonParser.parseString(between(doc, "var sampleData = ", ";\nvar dark")).getAsJsonObject();
        // There are 100 rows each for alarms and usra, and exactly three top-level sources:
        // alarms, usra and Trend.
        assertEquals(100, data.getAsJsonArray("alarms").size());
        assertEquals("message_1", data.getAsJsonArray("alarms").get(0).getAsJsonObject().get("message").getAsString());
        assertEquals(100, data.getAsJsonArray("usra").size());
        // In the second Trend row, the numeric tag Temp is a JSON number and the string tag Batch
        // is a JSON string.
        JsonObject trend = data.getAsJsonArray("Trend").get(1).getAsJsonObject();
        assertTrue(trend.get("Temp").getAsJsonPrimitive().isNumber());
        assertTrue(trend.get("Batch").getAsJsonPrimitive().isString());
        assertEquals(3, data.size());
    }

    @Test
    public void anExistingReportIsEmbedded() throws Exception {
        File report = new File(project.getDir(), "Sales.mrt");
        String json = "{\"ReportVersion\":\"2026.2.4\",\"ReportName\":\"Sales\",\"Pages\":{\"0\":{\"Ident\":\"StiPage\",\"Name\":\"Page1\",\"PageWidth\":21.01,\"PageHeight\":29.69}}}";
        FileUtils.writeStringToFile(report, json, "UTF-8");
        String doc = page(false, report);
        // The report file's JSON is pasted into the page verbatim.
        assertTrue(doc.contains("var reportJson = " + json + ";"));

        // a report shorter than 100 bytes counts as a new one
        FileUtils.writeStringToFile(report, "{}", "UTF-8");
        assertTrue(page(false, report).contains("var reportJson = undefined;"));
    }

    @Test
    public void theDesignerSavesTheReportWithItsDataSources() throws Exception {
        // Off amd64 the test is skipped, not failed.
        assumeTrue("the embedded Chromium runs on amd64", "amd64".equals(System.getProperty("os.arch")));
        File report = new File(project.getDir(), "Sales.mrt");
        page(true, report);
        SwingUtilities.invokeAndWait(() -> tc.open());
        // Waits up to 60 seconds for the page to call back through the bridge.
        for (int i = 0; i < 600 && !tc.bridgeLoaded; i++) Thread.sleep(100);
        assertTrue("the page called cefQueryTestCall", tc.bridgeLoaded);

        // File > Save once the page has told its modified flag
        for (int i = 0; i < 100 && !(Boolean) field("wasQuery"); i++) Thread.sleep(100);
        // Reporting the modified flag puts the Savable in the lookup; its save runs on the event
        // thread, and the file is polled for up to 10 seconds.
        bridge().isReportModified("true");
        Savable save = savable();
        SwingUtilities.invokeAndWait(() -> {
            try { save.save(); } catch (Exception ex) { throw new RuntimeException(ex); }
        });
        for (int i = 0; i < 100 && !report.exists(); i++) Thread.sleep(100);
        String saved = FileUtils.readFileToString(report, "UTF-8");
        // The saved .mrt must name all three data sources.
        for (String source : new String[]{"alarms", "usra", "Trend"}) {
            assertTrue(source, saved.contains("\"Name\": \"" + source + "\""));
        }

        // closing it modified and answering Yes: the .mrt is written before the browser goes
        assertTrue(report.delete());
        bridge().isReportModified("true");
        // answer has to start before close, because close waits on the dialog it answers.
        answer(JOptionPane.YES_OPTION);
        SwingUtilities.invokeAndWait(() -> tc.close());
        assertTrue("saved on closing", report.exists());

        // closeEditor on a modified report: it saves, and the .mrt is written before the browser goes
        page(false, report);
        SwingUtilities.invokeAndWait(() -> tc.open());
        for (int i = 0; i < 600 && !(tc.bridgeLoaded && (Boolean) field("wasQuery")); i++) Thread.sleep(100);
        assertTrue(report.delete());
        bridge().isReportModified("true");
        // No is queued in case a dialog shows; the file must exist afterwards either way.
        answer(JOptionPane.NO_OPTION);
        SwingUtilities.invokeAndWait(() -> tc.closeEditor());
        assertTrue("saved by closeEditor", report.exists());
    }

    /** Gives the answer to the "Do you want to save it?" dialog once it shows. */
    private static void answer(int option) {
        // Every 100 ms for up to 30 seconds, looks for a showing JDialog whose first content
        // component is a JOptionPane, and sets the option on it from the event thread.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        SwingUtilities.invokeLater(() -> pane.setValue(option));
                        return;
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        });
        // As a daemon, the thread does not keep the JVM alive if no dialog ever appears.
        t.setDaemon(true);
        t.start();
    }
}
