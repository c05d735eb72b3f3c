/*
 * A NetBeans window that holds at most one open project and lists what it can show. The list has
 * each view, the online and history alarm tables, user actions, each datalog view, each recipe,
 * and the .mrt report files in the project folder. Opening a report gives a report editor window.
 * Any other item gives a modal preview dialog, whose panel becomes the current preview. Requests
 * for www data arrive as property changes on this component: the data is prepared and then, once
 * the preview's prepare dialog shows, an answer is fired on it. New projects are created off the
 * event thread and opened back on it.
 */
package org.renvimex.project;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;
import org.renvimex.datamodule.ProjectData;
import org.renvimex.datamodule.data;
import org.renvimex.datamodule.noobfuscate.datalogView;
import org.renvimex.datamodule.project.Project;
import org.renvimex.files.loader;
import org.renvimex.property.wwwfxbrowser.showFxBrowserPanel;
import org.renvimex.property.wwwfxbrowser.webBrowserEditReport;

/**
 * The project window: new and open project, what the project previews and its
 * reports; it answers the preview's requests for www data.
 */
@TopComponent.Description(preferredID = "ProjectTopComponent", persistenceType = TopComponent.PERSISTENCE_NEVER)
@TopComponent.Registration(mode = "explorer", openAtStartup = true)
@ActionID(category = "Window", id = "org.renvimex.project.ProjectTopComponent")
@ActionReference(path = "Menu/Window", position = 10)
@TopComponent.OpenActionRegistration(displayName = "#CTL_ProjectAction", preferredID = "ProjectTopComponent")
public final class ProjectTopComponent extends TopComponent {

    /**
     * A request name is this prefix followed by project#task#id.
     */
    private static final String PREPARE = "renvimexPrepareProjectWwwData#";
    private final ResourceBundle bundle = NbBundle.getBundle(ProjectTopComponent.class);

    /**
     * Stays null until a project has been opened; newReport, refreshItems and prepareRequest do
     * nothing while it is null.
     */
    private Project project = null;
    /**
     * The preview whose dialog was opened last. It is cleared when that dialog closes, and
     * requests are ignored while it is null.
     */
    private showFxBrowserPanel previewPanel = null;
    private final DefaultListModel<item> model = new DefaultListModel<>();
    private final JList<item> jListItems = new JList<>(model);
    private final JLabel jLabelProject = new JLabel();

    /**
     * What the project previews, or one of its reports.
     */
    static class item {

        /**
         * "report" opens the report editor. The other types ("view", "alarms", "usra", "dlgview",
         * "recipe") open a preview.
         */
        final String type;
        /**
         * For previews, the name looked up in the project data; for reports, the file name in the
         * project folder.
         */
        final String name;
        final String title;

        item(String type, String name, String title) {
            this.type = type;
            this.name = name;
            this.title = title;
        }

        @Override
        public String toString() {
            // The list shows the title.
            return title;
        }
    }

    public ProjectTopComponent() {
        setName(bundle.getString("CTL_ProjectTopComponent"));
        setToolTipText(bundle.getString("HINT_ProjectTopComponent"));
        setLayout(new BorderLayout());

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(button("NewProject", e -> newProject()));
        bar.add(button("OpenProject", e -> chooseProject()));
        bar.add(button("NewReport", e -> newReport()));
        bar.add(button("Open", e -> openItem(jListItems.getSelectedValue())));
        JPanel top = new JPanel(new BorderLayout());
        top.add(bar, BorderLayout.NORTH);
        top.add(jLabelProject, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(jListItems), BorderLayout.CENTER);

        jListItems.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click opens the selected item; with nothing selected, openItem gets
                // null and returns.
                if (e.getClickCount() == 2) openItem(jListItems.getSelectedValue());
            }
        });

        // Every property change reaches prepareRequest, which filters by the property name.
        addPropertyChangeListener(evt -> prepareRequest(evt));
    }

    private JButton button(String key, java.awt.event.ActionListener al) {
        JButton b = new JButton(bundle.getString(key));
        b.addActionListener(al);
        return b;
    }

    Project getProject() {
        return project;
    }

    showFxBrowserPanel getPreviewPanel() {
        return previewPanel;
    }

    /**
     * If Project throws, project is not reassigned, so the previously open project and its list
     * stay in place.
     */
    void openProject(File dir) throws IOException {
        project = new Project(dir);
        jLabelProject.setText(" " + dir.getAbsolutePath());
        refreshItems();
    }

    void refreshItems() {
        // The list is cleared first, so it stays empty when no project is open.
        model.clear();
        if (project == null) return;
        ProjectData pd = project.getData();
        for (ProjectData.view v : pd.views) {
            model.addElement(new item("view", v.name, bundle.getString("View") + " " + v.name));
        }
        // These three entries appear in every project, whatever its data holds.
        model.addElement(new item("alarms", "Online", bundle.getString("AlarmsOnline")));
        model.addElement(new item("alarms", "History", bundle.getString("AlarmsHistory")));
        model.addElement(new item("usra", "UserActions", bundle.getString("UserActions")));
        for (datalogView dv : pd.datalogViews) {
            model.addElement(new item("dlgview", dv.name, bundle.getString("DatalogView") + " " + dv.name));
        }
        for (ProjectData.recipe r : pd.recipes) {
            model.addElement(new item("recipe", r.name, bundle.getString("Recipe") + " " + r.name));
        }
        // Only files in the project folder itself whose names end in .mrt are listed. listFiles
        // returns null if the folder cannot be read.
        File[] reports = project.getDir().listFiles((d, n) -> n.endsWith(".mrt"));
        if (reports != null) {
            // All the files share one folder, so sorting the Files orders them by name.
            java.util.Arrays.sort(reports);
            for (File f : reports) {
                model.addElement(new item("report", f.getName(), bundle.getString("Report") + " " + f.getName()));
            }
        }
    }

    private File chooseFolder(String title) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling the chooser gives null, and each caller then returns.
        if (fc.showOpenDialog(WindowManager.getDefault().getMainWindow()) != JFileChooser.APPROVE_OPTION) return null;
        return fc.getSelectedFile();
    }

    private void chooseProject() {
        File dir = chooseFolder(bundle.getString("OpenProject"));
        if (dir == null) return;
        try {
            openProject(dir);
        } catch (Exception ex) {
            data.printStackTrace(ex);
            // The NotAProject message has the chosen folder's path formatted into it.
            JOptionPane.showMessageDialog(this, String.format(bundle.getString("NotAProject"), dir.getAbsolutePath()));
        }
    }

    private void newProject() {
        File dir = chooseFolder(bundle.getString("NewProject"));
        if (dir == null) return;
        // The files are written on a background thread. openProject then runs on the Swing event
        // thread because it updates the label and the list. Failures are only logged.
        RequestProcessor.getDefault().post(() -> {
            try {
                createProject(dir);
                SwingUtilities.invokeLater(() -> {
                    try {
                        openProject(dir);
                    } catch (IOException ex) {
                        data.printStackTrace(ex);
                    }
                });
            } catch (IOException ex) {
                data.printStackTrace(ex);
            }
        });
    }

    /**
     * A new project: the project template and empty project files.
     */
    static void createProject(File dir) throws IOException {
        // An existing folder is accepted as it is.
        dir.mkdirs();
        loader.createNbproject(new File(dir, "nbproject").getAbsolutePath());
        for (String name : new String[]{"project.json", "settings.json", "recipes.json"}) {
            File f = new File(dir, name);
            // Existing files are left untouched, so an existing project keeps its data. A new file
            // holds {}, which reads as an empty project.
            if (!f.exists()) FileUtils.writeStringToFile(f, "{}", "UTF-8");
        }
    }

    private void newReport() {
        if (project == null) return;
        // "Report" is offered as the default name; cancelling returns null.
        String name = JOptionPane.showInputDialog(this, bundle.getString("ReportName"), "Report");
        if (name == null || name.isBlank()) return;
        // For example, "Daily" becomes "Daily.mrt", while "Daily.mrt" stays as it is.
        if (!name.endsWith(".mrt")) name += ".mrt";
        File f = new File(project.getDir(), name);
        boolean isNew = !f.exists(); // a report of that name opens as it is
        openReport(f, isNew);
        // Only a new file is appended, at the end of the list, so an existing report is not listed
        // twice. refreshItems later puts it in sorted order.
        if (isNew) model.addElement(new item("report", name, bundle.getString("Report") + " " + name));
    }

    private void openReport(File f, boolean isNew) {
        webBrowserEditReport tc = new webBrowserEditReport();
        tc.initMe(project, isNew, f);
        tc.open();
        tc.requestActive();
    }

    void openItem(item it) {
        if (it == null) return;
        // An existing report is always opened with isNew false.
        if (it.type.equals("report")) {
            openReport(new File(project.getDir(), it.name), false);
        } else {
            // For the modal dialog, setVisible blocks until the dialog is closed.
            showPreview(it).setVisible(true);
        }
    }

    /**
     * The preview dialog of an item, not shown yet.
     */
    JDialog showPreview(item it) {
        ProjectData pd = project.getData();
        JDialog dlg = new JDialog(WindowManager.getDefault().getMainWindow(), it.title, true);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        datalogView dv = null;
        // The index is looked up for every item, but it is used only for a "dlgview" whose name is
        // found.
        int index = pd.datalogViewsIndex(it.name);
        if (it.type.equals("dlgview") && index >= 0) dv = pd.datalogViews.get(index);
        ProjectData.recipe recipe = null;
        // The loop does not stop at a match, so with duplicate names the last matching recipe is
        // used.
        for (ProjectData.recipe r : pd.recipes) {
            if (it.type.equals("recipe") && r.name.equals(it.name)) recipe = r;
        }
        // Both stay null unless the item is a view. As with recipes, the last view with a matching
        // name wins.
        Integer width = null;
        Integer height = null;
        for (ProjectData.view v : pd.views) {
            if (it.type.equals("view") && v.name.equals(it.name)) {
                width = v.width;
                height = v.height;
            }
        }

        JButton save = new JButton(bundle.getString("Save"));
        JButton reload = new JButton(bundle.getString("Reload"));
        showFxBrowserPanel panel = new showFxBrowserPanel(project, it.type, it.name, dv, recipe, null, save, true, dlg, width, height, it.title);
        // Set before the dialog shows, so requests fired while the page loads find this panel.
        previewPanel = panel;
        save.addActionListener((ActionEvent e) -> {
            panel.save();
            save.setEnabled(false);
        });
        reload.addActionListener((ActionEvent e) -> panel.reloadURL());
        dlg.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                panel.stopTimers();
                // Cleared only when this panel is still the current one, so closing an older
                // dialog leaves a newer preview in place.
                if (previewPanel == panel) previewPanel = null;
            }
        });

        JPanel buttons = new JPanel();
        buttons.add(reload);
        buttons.add(save);
        dlg.getContentPane().add(panel, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        // The dialog is always 800 by 600; the view's width and height go only to the panel.
        dlg.setSize(800, 600);
        dlg.setLocationRelativeTo(WindowManager.getDefault().getMainWindow());
        return dlg;
    }

    /**
     * renvimexPrepareProjectWwwData#project#task#id from PrepareProjectJDialog:
     * write the www data, then answer on the dialog once it shows.
     */
    private void prepareRequest(PropertyChangeEvent evt) {
        // Besides matching the prefix, a request needs an open project and a live preview.
        if (evt.getPropertyName() == null || !evt.getPropertyName().startsWith(PREPARE) || project == null || previewPanel == null) return;
        // The limit of 3 keeps any further # inside the id. For example, "…#demo#view#a#b" gives
        // ["demo", "view", "a#b"].
        String[] pars = evt.getPropertyName().substring(PREPARE.length()).split("#", 3);
        // Requests naming a different project are ignored.
        if (pars.length < 3 || !pars[0].equals(project.getName())) return;

        final String answer;
        try {
            // The data is prepared in full before any answer is sent. On failure the error is
            // logged and no answer is ever fired.
            answer = wwwData.prepare(project, pars[1], pars[2]);
        } catch (IOException ex) {
            data.printStackTrace(ex);
            return;
        }
        // The panel is captured so the timer can tell when the preview has been replaced or
        // closed.
        final showFxBrowserPanel panel = previewPanel;
        // A Swing timer that checks every 50 ms on the event thread, until the prepare dialog
        // shows or the preview changes.
        Timer timer = new Timer(50, null);
        timer.addActionListener(e -> {
            // If the preview has been replaced or closed, the answer is dropped.
            if (previewPanel != panel) {
                timer.stop();
            } else if (panel.getPrepareDlg() != null && panel.getPrepareDlg().isShowing()) {
                timer.stop();
                // The answer travels as the property name. Old 0 and new 1 differ, so the change
                // is always delivered.
                panel.getPrepareDlg().firePropertyChange(answer, 0L, 1L);
            }
        });
        timer.start();
    }
}
