/*
 * Checks how the preview's tag table cleans typed values. The numeric tag turns "12,5 °C" into
 * 12.5, the string tag keeps "Rye 1,2" as typed, and text holding no number is kept as typed.
 * Accepted values are stored in the project's preview values under the page name, so a new model
 * for the same page starts from them.
 */
package org.renvimex.property.wwwfxbrowser;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvimex.datamodule.ProjectDataTest;
import org.renvimex.datamodule.project.Project;

import static org.junit.Assert.*;

public class TagsTableModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String[] TAGS = {"Temp@PLC1#;#0#;#1", "Batch@PLC2#;#1#;#1"};

    @Test
    public void cleansNumbersKeepsStringsAndRemembersValues() throws Exception {
        Project project = new Project(ProjectDataTest.exampleProject(tmp.newFolder("demo")));
        TagsTableModel model = new TagsTableModel(project, TAGS, "Main");
        assertEquals("0", model.getValueAt(0, 2));
        assertEquals("Temperature", model.getValueAt(0, 1));

        model.setValueAt("12,5 °C", 0, 2);
        assertEquals("12.5", model.getValueAt(0, 2));
        model.setValueAt("Rye 1,2", 1, 2);
        assertEquals("Rye 1,2", model.getValueAt(1, 2));

        // Values are kept per page name and, within it, under the tag text before the first '#;#',
        // here Temp@PLC1.
        Map<?, ?> saved = (Map<?, ?>) project.getData().previewValuesMap.get("Main");
        assertEquals("12.5", saved.get("Temp@PLC1"));
        assertEquals("12.5", new TagsTableModel(project, TAGS, "Main").getValueAt(0, 2));
    }

    @Test
    public void aTypedTextThatIsNoNumberStaysAsTyped() throws Exception {
        Project project = new Project(ProjectDataTest.exampleProject(tmp.newFolder("demo")));
        TagsTableModel model = new TagsTableModel(project, TAGS, "Main");
        model.setValueAt("abc", 0, 2);
        assertEquals("abc", model.getValueAt(0, 2));
    }
}
