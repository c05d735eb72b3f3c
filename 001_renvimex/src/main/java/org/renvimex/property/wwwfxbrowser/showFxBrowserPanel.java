package org.renvimex.property.wwwfxbrowser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.network.CefRequest;
import org.jdesktop.swingx.util.OS;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.renvimex.datamodule.MyJCEF;
import org.renvimex.datamodule.ProjectData;
import org.renvimex.datamodule.ProjectDataConstants;
import org.renvimex.datamodule.data;
import org.renvimex.datamodule.noobfuscate.datalogView;
import org.renvimex.datamodule.noobfuscate.dlgTagsData;
import org.renvimex.datamodule.objects.AttrOpenData;
import org.renvimex.datamodule.objects.AttrSetData;
import org.renvimex.datamodule.objects.AttrSetStack;
import org.renvimex.datamodule.objects.DividerJSplitPane;
import org.renvimex.datamodule.project.Project;
import org.renvimex.datamodule.table.AlternateJTable;
import org.renvimex.property.buttons.CustomButton;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

public class showFxBrowserPanel extends javax.swing.JPanel {

    /**
     * Localized strings for the default language entry and the format of the view size label.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("org/renvimex/property/wwwfxbrowser/Bundle");

    /**
     * Browser wrapper owned by this panel; each createScene call binds it to jPanelView and the
     * current page address.
     */
    public MyJCEF myJCEF = new MyJCEF();
    /**
     * Standard resolutions in ascending width and height. setAddMax and setViewSize walk this
     * table from the second entry and keep the last one that still fits, so the first entry,
     * 800x600, is the fallback even when nothing fits.
     */
    private int[][] displays = {{800, 600}, {1280, 720}, {1366, 768}, {1440, 900}, {1680, 1050}, {1920, 1080}, {2560, 1440}, {3840, 2160}};

    private Bridge bridge = new Bridge();
    /**
     * Address of index.html without query or route; addToURL appends those each time the page is
     * loaded.
     */
    private String bridgeURL = "";

    private final Project project;
    private String type;
    private String name;
    /**
     * Tag entries from the preparation dialog, split on '#;;#' with duplicates removed. Each entry
     * is 'name@key' followed by '#;#' and a type code. Its position in this array is the row index
     * into tagsTableModel.values.
     */
    private String[] tags = null;
    /**
     * JSON map of column id to width reported by the page through setsizes. It is null until the
     * page reports, and save does nothing while it is null.
     */
    private String colsWidth = null;
    /**
     * JSON map of column id to hidden flag reported by the page; for every type except recipe,
     * save also needs this to be non-null.
     */
    private String hiddenCols = null;

    private datalogView datalogView;
    private ProjectData.recipe recipe;
    private AttrOpenData open;
    private TagsTableModel tagsTableModel = null;
    /**
     * Tag request definitions split on '#;;#'. Bridge.l reads each one as apostrophe-separated
     * fields: request id, connection index, a field not read here, and a ';' list of 'tag~...'
     * items.
     */
    private String[] trqs = null;
    /**
     * Maps the connection key found after '@' in a tag entry to 'connection;prefix';
     * getTagFromTablePosition uses it to rebuild the lookup key.
     */
    private Map<String, String> spojeniMap = null;
    /**
     * Connection names indexed by connection number, used to build 'tag@connection' lookup keys.
     */
    private List<String> listconn = null;
    /**
     * Write-set stacks from the preparation dialog; Bridge.l matches a write request's id against
     * their WRID.
     */
    private List<AttrSetStack> allSets = null;
    /**
     * Start time taken from the first alarm-history request, then moved forward 10 per row served.
     * It is null until that first request, and reloadURL resets it.
     */
    private Long start30L = null;
    /**
     * Number of alarm-history replies served so far; once it reaches five, further history
     * requests get an empty reply.
     */
    private int start30 = 0;

    private JButton saveButton;
    /**
     * When true, the usra column layout goes to project settings; otherwise save passes it to the
     * open attributes.
     */
    private boolean userActionGlobal;

    private JDialog dlg = null;

    /**
     * Last size text applied from the combo. An identical selection is ignored, so an echoed or
     * repeated event does not resize a second time.
     */
    private String sizesOld = "";

    /**
     * addW and addH are the width and height the dialog adds around the view scroll pane. maxW and
     * maxH are the largest view that fits the usable screen. setAddMax computes all four, and
     * setViewSize resizes the dialog only once all four are positive.
     */
    private int addW = 0;
    private int addH = 0;
    private int maxW = 0;
    private int maxH = 0;

    /**
     * Design size of the item, if any; when both values are positive, setAddMax inserts it as the
     * first size combo entry and prefers it for the initial size.
     */
    private Integer widthDef;
    private Integer heightDef;

    /**
     * Selected language code. It is static, so it is shared by every panel and a new panel starts
     * with the last choice. Empty means the project default translation.
     */
    private static String lang = "";
    /**
     * Divider position remembered when the tags pane is collapsed, so it can be restored when the
     * pane is shown again.
     */
    private int dividerLocation = 300;
    /**
     * While true, size combo events and divider moves are ignored. It starts true and is cleared
     * by the first setup timer; showSize and the tags toggle set it briefly.
     */
    private boolean block = true;
    /**
     * Preparation dialog, created once and reused; reloadURL drops it so that a fresh one is
     * shown.
     */
    private PrepareProjectJDialog dlgPrepare = null;
    /**
     * Language index when the popup opened, compared on close to detect a real change.
     */
    private int selLang = -1;
    /**
     * When true, the next finished page load re-registers the message routers; the flag is cleared
     * when that happens.
     */
    public boolean onLoadEnd = true;
    /**
     * Repeating timer started on Linux after the first bridge call; it repaints the browser a few
     * times and then stops itself.
     */
    private Timer timerLinux = null;
    private int timerLinuxNo = 0;

    /**
     * One handler per query function that createScene registers. They are created once in the
     * constructor, so the same instances are re-added on every load.
     */
    private MessageRouterHandlerL messageRouterHandlerL = null;
    private MessageRouterHandlerR messageRouterHandlerR = null;
    private MessageRouterHandlerRecipe messageRouterHandlerRecipe = null;
    private MessageRouterHandlerSize messageRouterHandlerSize = null;

    /**
     * Keeps the arguments, fills the language combo and sets the header for the item type, then
     * defers browser setup to a timer. Only 'view' keeps the tags pane and the size label; the
     * other listed types hide both. An unlisted type leaves the layout as generated and the title
     * unset.
     */
    public showFxBrowserPanel(Project project, String type, String name, org.renvimex.datamodule.noobfuscate.datalogView datalogView, ProjectData.recipe recipe, AttrOpenData open, JButton saveButton, boolean userActionGlobal, JDialog dlg, Integer widthDef, Integer heightDef, String title) {
        initComponents();

        this.project = project;
        this.type = type;
        this.name = name;
        this.datalogView = datalogView;
        this.recipe = recipe;
        this.open = open;
        this.saveButton = saveButton;
        this.userActionGlobal = userActionGlobal;
        this.dlg = dlg;
        this.widthDef = widthDef;
        this.heightDef = heightDef;

        jPanelView.setLayout(new BorderLayout());

        // The fit button starts hidden; setViewSize and showSize show it once the view has a fixed
        // size different from the viewport.
        jButtonResizable.setVisible(false);
        messageRouterHandlerL = new MessageRouterHandlerL();
        messageRouterHandlerR = new MessageRouterHandlerR();
        messageRouterHandlerRecipe = new MessageRouterHandlerRecipe();
        messageRouterHandlerSize = new MessageRouterHandlerSize();

        // Index 0 is the default language. Each further entry reads 'description (code)', which is
        // the form the popup handler parses back by taking the text between the parentheses.
        jComboBoxLanguage.removeAllItems();
        jComboBoxLanguage.addItem(bundle.getString("DEFAULT"));

        for (Map.Entry<String, String> mEntry : project.getData().translations.entrySet()) {
            String langCode = mEntry.getKey();
            String langDesc = mEntry.getValue();
            jComboBoxLanguage.addItem(langDesc + " (" + langCode + ")");
            // Reselects the language chosen in an earlier panel, since lang is static.
            if (langCode.equals(lang)) jComboBoxLanguage.setSelectedItem(langDesc + " (" + langCode + ")");
        }

        // Save stays disabled until the page first calls the bridge or reports column sizes.
        if (saveButton != null) saveButton.setEnabled(false);

        // prepareHtmlPom shows this button only when a view has tags.
        jButtonShowTags.setVisible(false);

        switch (type) {
            case "alarms":
                jLabelTitle.setText(title);
                jSplitPaneMain.getLeftComponent().setVisible(false);
                jLabelViewSize.setVisible(false);
                break;
            case "view":
                jLabelTitle.setText(title);
                jSplitPaneMain.setDividerLocation(300);
                try {
                    // Any failure while formatting the size label leaves its default text.
                    jLabelViewSize.setText(String.format(bundle.getString("ViewSize"), widthDef, heightDef));
                } catch (Exception e) {
                }
                break;
            case "dlgview":
                jLabelTitle.setText(title);
                jSplitPaneMain.getLeftComponent().setVisible(false);
                jLabelViewSize.setVisible(false);
                break;
            case "usra":
                jLabelTitle.setText(title);
                jSplitPaneMain.getLeftComponent().setVisible(false);
                jLabelViewSize.setVisible(false);
                break;
            case "recipe":
                jLabelTitle.setText(title);
                jSplitPaneMain.getLeftComponent().setVisible(false);
                jLabelViewSize.setVisible(false);
                break;
        }

        // Deferred 100 ms so the panel is already laid out in dlg; setAddMax measures dlg against
        // the scroll pane. prepareHtml runs before createScene so tags and requests are set before
        // the page can query them.
        Timer timerk = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                prepareHtml(false);
                createScene(true);
                setAddMax(true);
                // From here on, size combo changes are treated as user choices; earlier ones came
                // from setup.
                block = false;
                // For types other than view that have a design size, selecting index 0 (the design
                // size inserted by setAddMax) goes through jComboBoxSizesItemStateChanged and
                // fixes the view at that size.
                if (!type.equals("view") && widthDef != null && widthDef > 0 && heightDef != null && heightDef > 0) {
                    jComboBoxSizes.setSelectedIndex(0);
                }
            }
        });
        timerk.setRepeats(false);
        timerk.start();
        jComboBoxSizes.requestFocus();
    }

    public PrepareProjectJDialog getPrepareDlg() {
        return dlgPrepare;
    }

    /**
     * Stops only the browser; the Linux repaint timer is stopped separately by stopTimerLinux.
     */
    public void stopTimers() {
        myJCEF.stopBrowser();
    }

    public Dimension getViewSize() {
        return jPanelView.getSize();
    }

    /**
     * Frees the view panel to follow the scroll pane instead of a fixed size. If scroll bars are
     * showing, the dialog first shrinks by their width and height, so it does not keep room for
     * bars that disappear once the panel fits.
     */
    public void setViewResizable() {
        jPanelView.setMinimumSize(new Dimension(0, 0));
        jPanelView.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        jPanelView.setPreferredSize(new Dimension(200, 200));

        if (jScrollPaneView.getVerticalScrollBar().isShowing() || jScrollPaneView.getHorizontalScrollBar().isShowing()) {

            int w = 0;
            int h = 0;
            if (jScrollPaneView.getVerticalScrollBar().isShowing()) w = jScrollPaneView.getVerticalScrollBar().getWidth();
            if (jScrollPaneView.getHorizontalScrollBar().isShowing()) h = jScrollPaneView.getHorizontalScrollBar().getHeight();
            dlg.setSize(dlg.getWidth() - w, dlg.getHeight() - h);
        }
        // Matches the panel to the viewport at once, so showSize reads the new size and writes it
        // into the combo.
        jPanelView.setSize(jScrollPaneView.getSize());
        showSize();
        jButtonResizable.setVisible(false);
    }

    /**
     * Fixes the view panel at width x height, capped at 2560x1600, then fits the dialog around it.
     * If the size fits within maxW x maxH, the dialog gets exactly that plus the frame. Otherwise
     * it gets the largest displays entry no bigger than both the screen limit and the request,
     * plus scroll bar room on each axis that is cut. Example: maxW 1800, maxH 1000, request
     * 1920x1200: 1280x720, 1366x768 and 1440x900 pass, 1680x1050 fails on height, so the dialog is
     * sized for 1440x900 plus frame and both bars.
     */
    private void setViewSize(int width, int height) {
        if (width > 2560) width = 2560;
        if (height > 1600) height = 1600;
        Dimension dim = new Dimension(width, height);
        jPanelView.setMinimumSize(dim);
        jPanelView.setMaximumSize(dim);
        jPanelView.setPreferredSize(dim);
        jPanelView.setSize(dim);
        showSize();
        jButtonResizable.setVisible(true);

        // Skipped until setAddMax has measured the dialog frame and the screen.
        if (addW > 0 && addH > 0 && maxW > 0 && maxH > 0) {

            if (width <= maxW && height <= maxH) {
                dlg.setSize(width + addW, height + addH);
                setViewSizeLocation(width, height);
            } else {
                int w = displays[0][0];
                int h = displays[0][1];
                // The table is ascending, so the first entry that does not fit ends the walk.
                for (int i = 1; i < displays.length; i++) {
                    if (displays[i][0] <= maxW && displays[i][0] <= width && displays[i][1] <= maxH && displays[i][1] <= height) {
                        w = displays[i][0];
                        h = displays[i][1];
                    } else {
                        break;
                    }
                }
                int scrollW = 0;
                int scrollH = 0;
                // If the shown height is less than the panel, a vertical bar appears and its width
                // is added; likewise the horizontal bar's height is added when the width is cut.
                if (h < height) scrollW = jScrollPaneView.getVerticalScrollBar().getMaximumSize().width;
                if (w < width) scrollH = jScrollPaneView.getHorizontalScrollBar().getMaximumSize().height;

                dlg.setSize(w + addW + scrollW, h + addH + scrollH);
                setViewSizeLocation(w, h);
            }
        }
    }

    /**
     * Places the dialog so the spare usable room is split evenly on each side, clamped at 0.
     * Example: maxW 1800 with width 1440 gives x 180; a width above maxW gives 0.
     */
    private void setViewSizeLocation(int width, int height) {
        int w = (maxW - width) / 2;
        int h = (maxH - height) / 2;
        if (w < 0) w = 0;
        if (h < 0) h = 0;
        dlg.setLocation(w, h);
    }

    /**
     * Mirrors the view panel's actual size into the size combo as 'WxH', and shows the fit button
     * whenever the panel and the scroll pane differ in size. block is forced on while the combo is
     * set, so the resulting item event does not call setViewSize back; it is then restored to its
     * previous value. The title is hidden when this panel is narrower than 700 px.
     */
    private void showSize() {

        Dimension dim = jPanelView.getSize();

        // The size is zero before the first layout, and the combo is left alone then.
        if (dim.width > 0 && dim.height > 0) {
            boolean isBlock = block;
            block = true;
            jComboBoxSizes.setSelectedItem(dim.width + "x" + dim.height);
            jLabelTitle.setVisible(getSize().width >= 700);
            if (!isBlock) block = false;
        }

        Dimension dimScroll = jScrollPaneView.getSize();
        Dimension dimView = jPanelView.getSize();

        jButtonResizable.setVisible(dimScroll.width != dimView.width || dimScroll.height != dimView.height);
    }

    /**
     * Answers cefQueryl calls with Bridge.l. When the request text begins with {"t":0 (tag reads),
     * the same reply is also pushed into the page by calling window.__callme, with the reply
     * encoded by Gson as a string literal.
     */
    private class MessageRouterHandlerL extends CefMessageRouterHandlerAdapter
    {
        @Override
        public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent, CefQueryCallback callback) {

            String response = bridge.l(request);

            if (request.startsWith("{\"t\":0")) {
                String code = "window.__callme(" + new Gson().toJson(response) + ")";
                browser.executeJavaScript(code, "", 0);
            }

            callback.success(response);
            return true;
        }
    }

    /**
     * Answers cefQueryr calls (alarm history, trend and user actions) with Bridge.r; unknown
     * requests get an empty string.
     */
    private class MessageRouterHandlerR extends CefMessageRouterHandlerAdapter
    {
        @Override
        public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent, CefQueryCallback callback) {

            String response = bridge.r(request);
            callback.success(response);
            return true;
        }
    }

    /**
     * Receives column layouts through cefQuerySize and acknowledges each one with an empty reply,
     * even when parsing fails, because setsizes catches its own errors.
     */
    private class MessageRouterHandlerSize extends CefMessageRouterHandlerAdapter
    {
        @Override
        public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent, CefQueryCallback callback) {

            bridge.setsizes(request);

            callback.success("");
            return true;
        }
    }

    /**
     * Returns the recipe file contents for cefQueryRecipe; the request text is not read.
     */
    private class MessageRouterHandlerRecipe extends CefMessageRouterHandlerAdapter
    {
        @Override
        public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent, CefQueryCallback callback) {

            String response = bridge.getdataforrecipes();
            callback.success(response);
            return true;
        }
    }

    /**
     * Loads index.html into the browser inside jPanelView and attaches the keyboard and load
     * handlers. With first false, the old handlers are removed before new ones are added, so a
     * language change does not stack them. The message routers are added only in onLoadEnd. For a
     * handler built with first true, every finished load re-registers them; otherwise this happens
     * only while the public onLoadEnd flag is set, and the flag is then cleared.
     */
    public void createScene(boolean first) {

        if (!first) {
            myJCEF.getClient().removeKeyboardHandler();
            myJCEF.getClient().removeLoadHandler();
        }

        File f = new File(data.getWWWDir());
        bridgeURL = "file:///" + f.getAbsolutePath() + "/index.html";
        bridgeURL = bridgeURL.replace("\\", "/");

        System.out.println(".... " + bridgeURL);
        myJCEF.initializeCefApp(jPanelView, addToURL(bridgeURL));

        // Any key event moves focus off the browser and clears the Swing focus owner; returning
        // false leaves the key to the browser's normal handling.
        myJCEF.getClient().addKeyboardHandler(new CefKeyboardHandlerAdapter() {
            @Override
            public boolean onKeyEvent(CefBrowser thisBrowserInstance, CefKeyboardHandler.CefKeyEvent event) {
                thisBrowserInstance.setFocus(false);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                return false;
            }
        });

        // The load handler is removed again just before adding, so only this one stays attached.
        myJCEF.getClient().removeLoadHandler();
        myJCEF.getClient().addLoadHandler(new CefLoadHandler() {
            @Override
            public void onLoadingStateChange(CefBrowser cb, boolean bln, boolean bln1, boolean bln2) {
            }

            @Override
            public void onLoadStart(CefBrowser cb, CefFrame frame, CefRequest.TransitionType tt) {
            }

            @Override
            public void onLoadEnd(CefBrowser cb, CefFrame frame, int httpStatusCode) {

                if (onLoadEnd || first) {

                    onLoadEnd = false;
                    // Existing routers are removed before the four are added again, so a reload
                    // does not register them twice.
                    myJCEF.removeMessageRouters();

                    myJCEF.addMessageRouter("cefQueryl", "cefCancel", messageRouterHandlerL);
                    myJCEF.addMessageRouter("cefQueryr", "cefCancel", messageRouterHandlerR);
                    myJCEF.addMessageRouter("cefQuerySize", "cefCancel", messageRouterHandlerSize);
                    myJCEF.addMessageRouter("cefQueryRecipe", "cefCancel", messageRouterHandlerRecipe);
                }

            }

            @Override
            public void onLoadError(CefBrowser cb, CefFrame frame, ErrorCode errorCode, String string, String failedUrl) {
            }
        });

        myJCEF.revalidate();

        // Updates the size combo and fit button for the panel as it is now.
        showSize();
    }

    /**
     * Reruns the preparation dialog from scratch (prepareHtml(true) drops the old one), resets the
     * alarm-history counters so samples start over, and reloads the page with the current language
     * and route.
     */
    public void reloadURL() {
        prepareHtml(true);
        start30L = null;
        start30 = 0;
        myJCEF.loadURL(addToURL(bridgeURL));
    }

    private String addToURL(String url) {

        String tmp = toURL(url);

        if (tmp == null) {
            tmp = toURL("http://" + url);
        }

        String language = "";
        // The selected language wins. Otherwise the first entry of the project's default
        // translations is used if its key is non-empty, and failing both, a bare '?' precedes the
        // route.
        if (!lang.isEmpty())
            language = "language=" + lang;
        else if (project.getData().translationsDefault != null){
            Iterator<Map.Entry<String, String>> iterator = project.getData().translationsDefault.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<String, String> mEntry = iterator.next();
                String key = mEntry.getKey();
                if(key != null && !key.isEmpty()) language = "language=" + key;
            }
        }

        switch (type) {
            case "alarms":
                switch (name) {
                    case "Online":
                        tmp += "?" + language + "#alarms/online";
                        break;
                    case "History":
                        tmp += "?" + language + "#alarms/hist";
                        break;
                }
                break;
            case "view":
                tmp += "?" + language + "#view/" + name;
                break;
            case "dlgview":
                tmp += "?" + language + "#dlgview/" + name;
                break;
            case "usra":
                tmp += "?" + language + "#usra";
                break;
            case "recipe":
                tmp += "?" + language + "#recipe/" + name;
                break;
        }

        System.out.println("...... " + tmp);

        return tmp;
    }

    /**
     * Writes the column layout last reported by the page to where this item keeps it. Nothing
     * happens until widths have been reported and, for every type except recipe, hidden flags too.
     * setOpenTableSize stores the layout in the open attributes when they exist and returns true
     * only when there are none, so settings are written only for items opened without them.
     */
    public void save() {

        if (colsWidth != null && (hiddenCols != null || type.equals("recipe"))) {

            switch (type) {

                case "alarms":
                    switch (name) {
                        case "Online":
                            if (setOpenTableSize()) {
                                project.getData().settings.colsWidthOnline = colsWidth;
                                project.getData().settings.hiddenColsOnline = hiddenCols;

                                // The hidden flags are also converted into the typed column
                                // record, for online alarms (true) or history (false).
                                project.getData().settings.disabledColumnsOnline = getHiddenColumns(hiddenCols, true);
                                project.getData().writeSettings();
                            }
                            break;
                        case "History":
                            if (setOpenTableSize()) {
                                project.getData().settings.colsWidthHistory = colsWidth;
                                project.getData().settings.hiddenColsHistory = hiddenCols;

                                project.getData().settings.disabledColumnsHistory = getHiddenColumns(hiddenCols, false);
                                project.getData().writeSettings();
                            }
                            break;
                    }
                    break;
                case "view":
                    break;
                case "dlgview":
                    // The passed view gets the layout only when there are no open attributes. The
                    // project's view of the same name, if listed, gets it regardless, together
                    // with the passed view's text scale.
                    if (datalogView != null) {

                        if (setOpenTableSize()) {
                            datalogView.colsWidth = colsWidth;
                            datalogView.hiddenCols = hiddenCols;
                        }

                        int index = project.getData().datalogViewsIndex(datalogView.name);
                        if (index >= 0) {
                            org.renvimex.datamodule.noobfuscate.datalogView dlgView = project.getData().datalogViews.get(index);
                            dlgView.colsWidth = colsWidth;
                            dlgView.hiddenCols = hiddenCols;
                            dlgView.textScale = datalogView.textScale;
                        }
                    }
                    break;
                case "usra":
                    if (userActionGlobal) {
                        project.getData().settings.colsWidthUserAction = colsWidth;
                        project.getData().settings.hiddenColsUserAction = hiddenCols;
                        project.getData().writeSettings();
                    } else {
                        if (setOpenTableSize()) {
                        }
                    }
                    break;
                // Recipes keep only the widths; hidden columns are not stored for them.
                case "recipe":
                    if (recipe != null) {
                        recipe.colsWidth = colsWidth;
                        project.getData().writeRecipes();
                    }
                    break;
            }
        }
    }

    /**
     * Parses hidden-column JSON (column id to flag) with Gson and copies each known id into the
     * typed record. Unknown ids are skipped, and columns not listed keep whatever the
     * hiddenColumnsData constructor set for online or history.
     */
    private ProjectData.hiddenColumnsData getHiddenColumns(String hiddenColsJson, boolean online) {

        ProjectData.hiddenColumnsData hiddenColumns = new ProjectData.hiddenColumnsData(online);

        // TypeToken captures the generic Map type so Gson produces Boolean values for the map
        // entries.
        Type listType = new TypeToken<Map<String, Boolean>>() {
        }.getType();
        Map<String, Boolean> hiddenCols2 = new Gson().fromJson(hiddenColsJson, listType);

        for (Map.Entry<String, Boolean> mEntry : hiddenCols2.entrySet()) {
            String key = mEntry.getKey();
            Boolean value = mEntry.getValue();

            switch (key) {
                case "mypos": hiddenColumns.mypos = value; break;
                case "msg": hiddenColumns.msg = value; break;
                case "stat": hiddenColumns.stat = value; break;
                case "sv": hiddenColumns.sv = value; break;
                case "area": hiddenColumns.area = value; break;
                case "dev": hiddenColumns.dev = value; break;
                case "atm": hiddenColumns.atm = value; break;
                case "dtm": hiddenColumns.dtm = value; break;
                case "acktm": hiddenColumns.acktm = value; break;
                case "v": hiddenColumns.v = value; break;
                case "av": hiddenColumns.av = value; break;
                case "dv": hiddenColumns.dv = value; break;
                case "link": hiddenColumns.link = value; break;
                case "acktxt": hiddenColumns.acktxt = value; break;
                case "ackv": hiddenColumns.ackv = value; break;
                case "user": hiddenColumns.user = value; break;
            }
        }

        return hiddenColumns;
    }

    /**
     * Stores the layout into the open attributes and returns false when they exist; returns true
     * when there are none, which tells save to use the item's own storage instead.
     */
    private boolean setOpenTableSize() {
        if (open != null) {
            open.colsWidth = colsWidth;
            open.hiddenCols = hiddenCols;
        } else {
            return true;
        }
        return false;
    }

    /**
     * Measures the frame the dialog adds around the view scroll pane (addW, addH) and the largest
     * view that fits the screen minus its insets (maxW, maxH). With set true it also sizes and
     * centres the dialog. The target is the largest displays entry that fits, or the design size
     * when it is strictly smaller than both limits; the design size is also inserted as the first
     * combo item.
     */
    private void setAddMax(boolean set) {

        int w0 = 0;
        int wd = 0;
        int h0 = 0;
        int hd = 0;

        try {
            GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gd.getDefaultConfiguration());
            AffineTransform af = gd.getDefaultConfiguration().getDefaultTransform();

            // Toolkit insets are divided by the default transform's scale, e.g. a 60 px taskbar at
            // scale 1.5 counts as 40.
            if (insets.left > 0) w0 = (int) (insets.left / af.getScaleX());
            if (insets.right > 0) wd = (int) (insets.right / af.getScaleX());
            if (insets.top > 0) h0 = (int) (insets.top / af.getScaleY());
            if (insets.bottom > 0) hd = (int) (insets.bottom / af.getScaleY());

        } catch (Exception ex) {

            // If the screen cannot be queried, only a 20 px bottom margin is assumed.
            hd = 20;
        }

        Dimension size = jScrollPaneView.getSize();
        addW = dlg.getWidth() - size.width;
        addH = dlg.getHeight() - size.height;

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Example: a 1920x1080 screen with a 40 px bottom taskbar and a 16x70 frame gives maxW
        // 1904 and maxH 970.
        maxW = screenSize.width - w0 - wd - addW;
        maxH = screenSize.height - h0 - hd - addH;

        showSize();

        if (set) {
            int width = displays[0][0];
            int height = displays[0][1];

            // With maxW 1904 and maxH 970, the entries 1280x720, 1366x768 and 1440x900 fit and
            // 1680x1050 does not, so the dialog starts sized for 1440x900.
            for (int i = 1; i < displays.length; i++) {
                if (displays[i][0] <= maxW && displays[i][1] <= maxH) {
                    width = displays[i][0];
                    height = displays[i][1];
                } else {
                    break;
                }
            }

            if (widthDef != null && widthDef > 0 && heightDef != null && heightDef > 0) {
                jComboBoxSizes.insertItemAt(widthDef + "x" + heightDef, 0);

                // Frees the panel to follow the dialog and drops room for scroll bars before the
                // final dialog size is set.
                setViewResizable();

                if (widthDef < maxW && heightDef < maxH) {
                    width = widthDef;
                    height = heightDef;
                }
            }

            dlg.setSize(new Dimension(width + addW, height + addH));
            // Centres within the usable area: the left or top inset plus half of the remaining
            // spare room.
            dlg.setLocation(w0 + (screenSize.width - w0-wd - width - addW) / 2, h0 + (screenSize.height - h0-hd - height - addH) / 2);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPaneMain = new DividerJSplitPane();
        jScrollPaneView = new JScrollPane();
        jPanelView = new JPanel();
        jScrollPaneTags = new JScrollPane();
        jTableTags = new AlternateJTable();
        jComboBoxSizes = new JComboBox<>();
        jLabelViewSize = new JLabel();
        jButtonResizable = new CustomButton("FitImageToViewport");
        jLabelTitle = new JLabel();
        jButtonTurn = new CustomButton("Rotate");
        jButtonShowTags = new CustomButton("fitwidth");
        jComboBoxLanguage = new JComboBox<>();
        jLabelRes = new JLabel();
        jLabelLang = new JLabel();

        setMinimumSize(new Dimension(100, 100));
        setPreferredSize(new Dimension(500, 200));

        jSplitPaneMain.setDividerLocation(100);
        // Divider moves re-measure the dialog frame through jSplitPaneMainPropertyChange.
        jSplitPaneMain.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                jSplitPaneMainPropertyChange(evt);
            }
        });

        jScrollPaneView.setBorder(null);

        jPanelView.setPreferredSize(new Dimension(50, 50));
        // A resize of any ancestor refreshes the size combo and the fit button through showSize.
        jPanelView.addHierarchyBoundsListener(new HierarchyBoundsListener() {
            public void ancestorMoved(HierarchyEvent evt) {
            }
            public void ancestorResized(HierarchyEvent evt) {
                jPanelViewAncestorResized(evt);
            }
        });

        jPanelView.setLayout(new BorderLayout());
        jScrollPaneView.setViewportView(jPanelView);

        jSplitPaneMain.setRightComponent(jScrollPaneView);

        jScrollPaneTags.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jScrollPaneTags.border.title"))); // NOI18N

        jTableTags.setAutoCreateRowSorter(true);
        // Placeholder model until prepareHtmlPom installs the tags table model.
        jTableTags.setModel(new DefaultTableModel(new Object[][]{}, new String[]{"No tags"}));
        jTableTags.setMinimumSize(new Dimension(0, 0));
        jScrollPaneTags.setViewportView(jTableTags);

        jSplitPaneMain.setLeftComponent(jScrollPaneTags);

        jComboBoxSizes.setEditable(true);
        jComboBoxSizes.setFont(new Font("Tahoma", 0, 12)); // NOI18N
        jComboBoxSizes.setMaximumRowCount(30);
        // Preset sizes. The combo is editable, so any 'WxH' text can be typed;
        // jComboBoxSizesItemStateChanged parses it.
        jComboBoxSizes.setModel(new DefaultComboBoxModel<>(new String[]{"320x240","640x480","800x600", "960x640", "1024x768", "1280x720", "1280x800", "1280x1024", "1366x768", "1440x900", "1600x900", "1600x1200", "1680x1050", "1920x1080", "1920x1200", "2048x1152", "2560x1440", "2560x1600"}));
        jComboBoxSizes.setMinimumSize(new Dimension(95, 21));
        jComboBoxSizes.setPreferredSize(new Dimension(95, 21));
        jComboBoxSizes.setRequestFocusEnabled(true);
        jComboBoxSizes.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                jComboBoxSizesItemStateChanged(evt);
            }
        });

        jLabelViewSize.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        Mnemonics.setLocalizedText(jLabelViewSize, NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jLabelViewSize.text")); // NOI18N

        jButtonResizable.setIcon(new ImageIcon(getClass().getResource("/org/renvimex/property/icon/FitImageToViewport.png"))); // NOI18N
        Mnemonics.setLocalizedText(jButtonResizable, NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jButtonResizable.text")); // NOI18N
        jButtonResizable.setToolTipText(NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jButtonResizable.toolTipText")); // NOI18N
        jButtonResizable.setFocusPainted(false);
        jButtonResizable.setFocusable(false);
        jButtonResizable.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonResizableActionPerformed(evt);
            }
        });

        jLabelTitle.setFont(new Font("Tahoma", 1, 12)); // NOI18N
        Mnemonics.setLocalizedText(jLabelTitle, NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jLabelTitle.text")); // NOI18N

        jButtonTurn.setIcon(new ImageIcon(getClass().getResource("/org/renvimex/property/icon/rotate.png"))); // NOI18N
        Mnemonics.setLocalizedText(jButtonTurn, NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jButtonTurn.text")); // NOI18N
        jButtonTurn.setToolTipText(NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jButtonTurn.toolTipText")); // NOI18N
        jButtonTurn.setFocusPainted(false);
        jButtonTurn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonTurnActionPerformed(evt);
            }
        });

        jButtonShowTags.setIcon(new ImageIcon(getClass().getResource("/org/renvimex/property/icon/fitwidth.png"))); // NOI18N
        Mnemonics.setLocalizedText(jButtonShowTags, NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jButtonShowTags.text")); // NOI18N
        jButtonShowTags.setToolTipText(NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jButtonShowTags.toolTipText")); // NOI18N
        jButtonShowTags.setMargin(new Insets(2, 2, 2, 2));
        jButtonShowTags.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonShowTagsActionPerformed(evt);
            }
        });

        // Placeholder items, replaced by the constructor.
        jComboBoxLanguage.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        jComboBoxLanguage.setFocusable(false);
        // A language change is applied when the popup closes, compared with the index saved when
        // it opened.
        jComboBoxLanguage.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                jComboBoxLanguagePopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                jComboBoxLanguagePopupMenuWillBecomeVisible(evt);
            }
        });

        Mnemonics.setLocalizedText(jLabelRes, NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jLabelRes.text")); // NOI18N
        Mnemonics.setLocalizedText(jLabelLang, NbBundle.getMessage(showFxBrowserPanel.class, "showFxBrowserPanel.jLabelLang.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addComponent(jButtonShowTags, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelTitle)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelViewSize)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 7, Short.MAX_VALUE)
                .addComponent(jLabelLang)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jComboBoxLanguage, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonResizable, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6)
                .addComponent(jLabelRes)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBoxSizes, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonTurn, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
            .addComponent(jSplitPaneMain, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(jComboBoxSizes, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelViewSize, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTitle, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonResizable, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonTurn, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonShowTags, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxLanguage, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelRes, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelLang, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addGap(1, 1, 1)
                .addComponent(jSplitPaneMain, GroupLayout.DEFAULT_SIZE, 173, Short.MAX_VALUE))
        );

        layout.linkSize(SwingConstants.VERTICAL, new Component[] {jButtonResizable, jButtonShowTags, jButtonTurn, jComboBoxLanguage, jComboBoxSizes, jLabelTitle, jLabelViewSize});

    }// </editor-fold>//GEN-END:initComponents

    private void jPanelViewAncestorResized(HierarchyEvent evt) {//GEN-FIRST:event_jPanelViewAncestorResized
        showSize();
    }//GEN-LAST:event_jPanelViewAncestorResized

    /**
     * Applies a chosen or typed 'WxH' to the view. It is ignored while block is set, for empty or
     * '0x0' text, and when the text equals the last applied size. The item listener fires on both
     * deselect and select, so that last check also prevents a double resize.
     */
    private void jComboBoxSizesItemStateChanged(ItemEvent evt) {//GEN-FIRST:event_jComboBoxSizesItemStateChanged
        try {
            if (!block) {
                String sizes = (String) jComboBoxSizes.getSelectedItem();
                if (sizes != null && !sizes.isEmpty() && !sizes.equals("0x0") && ! sizesOld.equals(sizes)) {
                    sizesOld = sizes;
                    // Example: '1280x720' splits into 1280 and 720; '1280 x 720' makes
                    // Integer.valueOf throw, and the text is ignored.
                    String[] pars = sizes.split("x");
                    try {
                        setViewSize(Integer.valueOf(pars[0]), Integer.valueOf(pars[1]));
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }//GEN-LAST:event_jComboBoxSizesItemStateChanged

    /**
     * Frees the fixed size and records the current combo text, so the text is not reapplied as a
     * new choice.
     */
    private void jButtonResizableActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonResizableActionPerformed
        setViewResizable();
        sizesOld = (String) jComboBoxSizes.getSelectedItem();
    }//GEN-LAST:event_jButtonResizableActionPerformed

    /**
     * Swaps the width and height of the current size, e.g. 1920x1080 becomes 1080x1920, which
     * setViewSize caps to 1080x1600.
     */
    private void jButtonTurnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonTurnActionPerformed

        String sizes = (String) jComboBoxSizes.getSelectedItem();
        if (sizes != null && !sizes.isEmpty() && !sizes.equals("0x0")) {
            String[] pars = sizes.split("x");
            try {
                setViewSize(Integer.valueOf(pars[1]), Integer.valueOf(pars[0]));
            } catch (Exception e) {
            }
            // Writes the rotated size back into the combo without triggering another resize.
            showSize();
        }
    }//GEN-LAST:event_jButtonTurnActionPerformed

    /**
     * After a divider move outside setup, re-measures addW, addH, maxW and maxH 100 ms later, once
     * the layout has settled, without resizing the dialog.
     */
    private void jSplitPaneMainPropertyChange(PropertyChangeEvent evt) {//GEN-FIRST:event_jSplitPaneMainPropertyChange
        if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY) && !block) {
            Timer timer = new Timer(100, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setAddMax(false);
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }//GEN-LAST:event_jSplitPaneMainPropertyChange

    /**
     * Collapses the tags pane to 0 or restores its last position; a divider at 5 px or less counts
     * as collapsed. block stays on for 300 ms so the divider move does not re-measure, and
     * showSize then refreshes the combo.
     */
    private void jButtonShowTagsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonShowTagsActionPerformed

        block = true;

        if (jSplitPaneMain.getDividerLocation() > 5) {
            dividerLocation = jSplitPaneMain.getDividerLocation();
            jSplitPaneMain.setDividerLocation(0);
        } else {
            jSplitPaneMain.setDividerLocation(dividerLocation);
        }

        Timer timer = new Timer(300, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showSize();
                block = false;
            }
        });
        timer.setRepeats(false);
        timer.start();
    }//GEN-LAST:event_jButtonShowTagsActionPerformed

    /**
     * Applies a language picked from the popup: index 0 clears lang, and other entries take the
     * code between the parentheses. The page is then rebuilt with prepareHtml(false), which reuses
     * the existing preparation dialog, and createScene(false).
     */
    private void jComboBoxLanguagePopupMenuWillBecomeInvisible(PopupMenuEvent evt) {//GEN-FIRST:event_jComboBoxLanguagePopupMenuWillBecomeInvisible
        int sel = jComboBoxLanguage.getSelectedIndex();
        if (sel != selLang) {
            if (jComboBoxLanguage.getSelectedIndex() > 0)
                lang = StringUtils.substringBetween((String) jComboBoxLanguage.getSelectedItem(), "(", ")");
            else
                lang = "";
            prepareHtml(false);
            createScene(false);
        }
    }//GEN-LAST:event_jComboBoxLanguagePopupMenuWillBecomeInvisible

    private void jComboBoxLanguagePopupMenuWillBecomeVisible(PopupMenuEvent evt) {//GEN-FIRST:event_jComboBoxLanguagePopupMenuWillBecomeVisible
        // Records the index before the user picks, for the comparison when the popup closes.
        selLang = jComboBoxLanguage.getSelectedIndex();
    }//GEN-LAST:event_jComboBoxLanguagePopupMenuWillBecomeVisible

    /**
     * With prepare true the old preparation dialog is dropped, so prepareHtmlPom shows a new one.
     */
    private void prepareHtml(boolean prepare) {

        if(prepare) dlgPrepare = null;
        prepareHtmlPom();
    }

    /**
     * Shows the preparation dialog if none exists. For views it then copies the tag list, tag
     * requests, connection map, connection list and write sets from that dialog. When there are
     * tags, duplicates are removed, the tags table is filled and the show-tags button appears;
     * otherwise the tags pane is hidden and collapsed. Any failure in this part is swallowed,
     * leaving the earlier state.
     */
    private void prepareHtmlPom() {

        if (dlgPrepare == null) {
            dlgPrepare = new PrepareProjectJDialog(WindowManager.getDefault().getMainWindow(), true, project, type, name);
            dlgPrepare.setLocationRelativeTo(this);
            dlgPrepare.setVisible(true);
        }
        if (type.equals("view")) {
            try {
                try {
                    // A null tag string makes split throw; that is caught here and the previous
                    // array is kept.
                    tags = dlgPrepare.tags.split("#;;#");
                } catch (Exception e) {
                }
                try {
                    trqs = dlgPrepare.trqs.split("#;;#");
                } catch (Exception e) {
                }

                spojeniMap = dlgPrepare.spojeniMap;
                listconn = dlgPrepare.listconn;
                allSets = dlgPrepare.allSets;

                // dlgPrepare.tags is read again here, so a null value sends control to the outer
                // catch and skips the table setup.
                if (!dlgPrepare.tags.isEmpty() && tags != null && tags.length > 0) {
                    // remove duplicate tags, keeping their order
                    Map<String, String> map = new LinkedHashMap<>();
                    for (String tag : tags) {
                        map.put(tag, "");
                    }
                    // Example: tags a, b, a become a, b. LinkedHashMap keeps first-seen order, and
                    // that order gives the row indexes that Bridge looks up.
                    tags = new String[map.size()];
                    int no = 0;

                    for (Map.Entry<String, String> mEntry : map.entrySet()) {
                        tags[no++] = mEntry.getKey();
                    }

                    jButtonShowTags.setVisible(true);

                    tagsTableModel = new TagsTableModel(project, tags, name);
                    jTableTags.setModel(tagsTableModel);
                    jTableTags.setGridColor(ProjectDataConstants.tableGridColor);
                    jTableTags.getTableHeader().setReorderingAllowed(false);

                    // Edits in the tags table are committed when focus leaves it, so the values
                    // are in tagsTableModel before the page reads them.
                    jTableTags.putClientProperty("terminateEditOnFocusLost", true);
                    // Width ranges are set for columns 1 and 2 of the tags model.
                    TableColumn column = jTableTags.getColumnModel().getColumn(1);
                    column.setMinWidth(50);
                    column.setMaxWidth(1000);
                    column.setPreferredWidth(80);
                    column.setWidth(80);

                    column = jTableTags.getColumnModel().getColumn(2);
                    column.setMinWidth(50);
                    column.setMaxWidth(150);
                    column.setPreferredWidth(60);
                    column.setWidth(60);
                } else {
                    // With no tags, the pane is hidden and the divider moved to 0 so the view
                    // takes the whole width.
                    jSplitPaneMain.getLeftComponent().setVisible(false);
                    jSplitPaneMain.validate();
                    jSplitPaneMain.setDividerLocation(0);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the URL in normalized text form, or null when java.net.URL rejects it, for example a
     * string without a scheme.
     */
    private static String toURL(String str) {
        try {
            return new URL(str).toExternalForm();
        } catch (MalformedURLException exception) {
            return null;
        }
    }

    /**
     * Stops the Linux repaint timer if it was started. The field keeps the timer, so
     * startTimerLinux will not create another.
     */
    public void stopTimerLinux() {
        if (timerLinux != null) {
            timerLinux.setRepeats(false);
            timerLinux.stop();
        }
    }

    /**
     * On Linux only, and once per panel, starts a one-second timer. It repaints the browser on the
     * third through sixth ticks (four times) and stops itself after the sixth.
     */
    private void startTimerLinux() {

        if (OS.isLinux() && timerLinux == null) {
            timerLinuxNo = 0;
            timerLinux = new Timer(1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (timerLinuxNo >= 2) myJCEF.repaint();

                    System.out.println("...... myJCEF.revalidate " + timerLinuxNo);
                    if (++timerLinuxNo >= 6) {
                        timerLinux.setRepeats(false);
                        timerLinux.stop();
                    }
                }
            });
            timerLinux.setRepeats(true);
            timerLinux.start();
        }
    }

    /**
     * Gson target for the column layout that the page sends to setsizes; the three lists run in
     * parallel, one entry per column.
     */
    private static class SizeData {
        public SizeData() {
        }

        public Map<String, Boolean> hiddenCols = null;
        public List<Double> colWidths = null;
        public List<String> colNames = null;
        public List<String> colIds = null;
        public String type = null;
        public String name = null;
    }

    /**
     * Serves the page's queries. Request fields are read with json-simple, where numbers arrive as
     * Long, and replies are JSON text built by concatenation. Tag values come from tagsTableModel;
     * alarm, trend and user-action replies are generated sample rows for the preview.
     */
    public class Bridge {

        /**
         * Type code of the tag most recently found by getTagFromTablePosition; l reads it right
         * after each lookup to choose how a value is encoded.
         */
        private String tagType = "";

        /**
         * Converts a column layout from the page into colsWidth (id to rounded width, e.g. 80.6
         * becomes 81) and, when present, hiddenCols JSON for save. For recipeview the ids are
         * reduced to their digits, e.g. 'col12' becomes '12'; if two ids reduce to the same
         * digits, only one is kept. A parse error is printed, and the save button is enabled in
         * either case.
         */
        public void setsizes(String sizesJson) {
            try {
                // an empty hiddenCols object arrives quoted as a string
                sizesJson = sizesJson.replace("\"{}\"", "{}");
                SizeData sizeData = new Gson().fromJson(sizesJson, SizeData.class);

                Map<String, Integer> map = new HashMap<>();
                // The loop runs over colNames' length, so colIds and colWidths need at least as
                // many entries, or the error path is taken.
                for (int i = 0; i < sizeData.colNames.size(); i++) {
                    map.put(sizeData.colIds.get(i), (int) Math.round(sizeData.colWidths.get(i)));
                }

                switch (sizeData.type) {
                    case "alarmsonline":
                    case "alarmshistory":
                    case "usra":
                        break;
                    case "recipeview":
                        Map<String, Integer> mapNew = new HashMap<>();
                        for (Map.Entry<String, Integer> mEntry : map.entrySet()) {
                            String key = mEntry.getKey();
                            Integer value = mEntry.getValue();

                            key = key.replaceAll("[^0-9]", "");
                            mapNew.put(key, value);
                        }
                        map = mapNew;
                        break;
                    case "dlgview":
                        break;
                }

                colsWidth = new Gson().toJson(map, Map.class);
                if (sizeData.hiddenCols != null) hiddenCols = new Gson().toJson(sizeData.hiddenCols, Map.class);
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }

            // The first report enables saving and, on Linux, starts the repaint timer.
            if (saveButton != null) {
                saveButton.setEnabled(true);
                startTimerLinux();
            }
        }

        /**
         * Handles cefQueryl requests by their numeric t field: 0 reads tag values, 7 writes values
         * into the tags table, 10 returns sample online alarms, 12 a fixed acknowledge reply, and
         * 97 the time. Any other t, every t 7 request, and any failure inside the handling end in
         * the bare reply {"r":t}.
         */
        public String l(String request) {

            // The first call from the page enables saving and starts the Linux repaint timer.
            if (saveButton != null && !saveButton.isEnabled()) {
                saveButton.setEnabled(true);
                startTimerLinux();
            }

            JSONObject obj = (JSONObject) JSONValue.parse(request);
            Long t = (Long) obj.get("t");

            String res;

            try {

                // Tag read: finds the trq whose id matches rq and answers with one [value] per
                // listed tag, in request order. Example: trq 3'1'x'A~1;B~1, with connection index
                // 1 naming plc, looks up A@plc and B@plc. String tags (type 1 or 10) come back
                // quoted by Gson, others as raw text, and tags not found as 0.
                if (t == 0) {

                    Long req = (Long) obj.get("rq");

                    for (String trq : trqs) {
                        String[] pars = trq.split("'");
                        // Long.valueOf on a non-numeric id throws and ends the request with the
                        // fallback reply.
                        if (pars != null && pars.length >= 4 && Long.valueOf(pars[0]) == req.longValue()) {

                            res = "{\"r\":0,\"" + req + "\":{\"s\":1,\"t\":[";

                            String connection = "";
                            try {
                                // A missing or bad connection index leaves the connection empty,
                                // so lookups use 'tag@'.
                                connection = listconn.get(Integer.valueOf(pars[1]));
                            } catch (Exception e) {
                            }

                            String[] tagy = pars[3].split(";");
                            if (tagy != null && tagy.length > 0) {

                                boolean first = true;
                                for (String tag : tagy) {

                                    String value = "0";

                                    String[] tgs = tag.split("~");
                                    // Items without a '~' part are left out of the reply entirely,
                                    // not even sent as 0.
                                    if (tgs != null && tgs.length > 1) {

                                        String tg = tgs[0] + "@" + connection;
                                        int index = getTagFromTablePosition(tg);
                                        if (index >= 0) {
                                            switch (tagType) {
                                                case "1":
                                                case "10":
                                                    value = new Gson().toJson(tagsTableModel.values[index]);
                                                    break;
                                                case "0":
                                                case "2":
                                                default:
                                                    value = tagsTableModel.values[index];
                                                    break;
                                            }
                                        }

                                        if (first) {
                                            first = false;
                                        } else {
                                            res += ",";
                                        }

                                        res += "[" + value + "]";
                                    }
                                }
                            }
                            res += "]}}";
                            return res;
                        }
                    }

                    // When no trq matched, the first tag's value is returned under key 0; with no
                    // tags this throws and the fallback reply is sent.
                    String val = tagsTableModel.values[0];
                    res = "{\"r\":0,\"0\":{\"s\":1,\"t\":[[" + val + "]]}}";

                    return res;

                } else if (t == 7) {

                    // Tag write: takes the first entry of wrids and finds the write-set stack with
                    // the same WRID. Each item's val is stored into the table row of the set at
                    // pos. Only the first matching stack is used; errors inside it are swallowed,
                    // and the table is refreshed regardless.
                    String json = (String) obj.get("json");

                    JSONObject jsonObj = (JSONObject) JSONValue.parse(json);

                    JSONObject wrid = (JSONObject) ((JSONArray) jsonObj.get("wrids")).get(0);
                    Long id = (Long) wrid.get("id");

                    for (AttrSetStack ass : allSets) {
                        if (ass.WRID.intValue() == id.intValue()) {
                            try {
                                String connection = listconn.get(ass.connectionID);

                                JSONArray arr = (JSONArray) wrid.get("d");
                                for (int i = 0; i < arr.size(); i++) {
                                    JSONObject itemObj = (JSONObject) arr.get(i);
                                    Long pos = (Long) itemObj.get("pos");
                                    JSONArray vals = (JSONArray) itemObj.get("val");

                                    // pos indexes the stack's sets, and a null set is skipped.
                                    AttrSetData asd = ass.sets.get(pos.intValue());

                                    if (asd != null) {
                                        String tag = asd.tag + "@" + connection;
                                        int index = getTagFromTablePosition(tag);
                                        if (index >= 0) {
                                            switch (tagType) {
                                                case "1":
                                                case "10":
                                                    // string value sent as character codes, ended by a control character
                                                    tagsTableModel.values[index] = "";
                                                    for (int j = 0; j < vals.size(); j++) {
                                                        int ival = ((Long) vals.get(j)).intValue();
                                                        // Example: vals 72, 105, 0 store 'Hi'; an empty list
                                                        // stores an empty string.
                                                        if (ival < 32) break;
                                                        tagsTableModel.values[index] += String.format("%c", ival);
                                                    }
                                                    break;
                                                case "0":
                                                case "2":
                                                default:
                                                    // Numeric tags keep only the first value, as text.
                                                    tagsTableModel.values[index] = ((Long) vals.get(0)).toString();
                                                    break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }

                    tagsTableModel.fireTableDataChanged();

                } else if (t == 10) {

                    // Sample online alarms for preview: up to ten rows, one per alarm in the
                    // project's list, with id and severity from that alarm. stat counts up from 0,
                    // and the times are 20, 0 and 5 seconds before now. The first row is produced
                    // even when the list is empty, using id 1 and severity 0.
                    res = "{\"r\":10,\"d\":[";

                    long sec = System.currentTimeMillis() / 1000;
                    int alarmID = 1;
                    int stat = 0;
                    for (int i = 0, pos = 0; i < 10; i++, pos++) {
                        if (i != 0 && pos >= project.getData().alarmyCAS.alarms.size()) break;

                        if (i != 0) res += ",";
                        int sv = 0;
                        try {
                            sv = project.getData().alarmyCAS.alarms.get(pos).severity;
                        } catch (Exception e) {
                        }
                        try {
                            alarmID = project.getData().alarmyCAS.alarms.get(pos).id;
                        } catch (Exception e) {
                        }

                        res += "{\"id\":" + alarmID + ",\"cell\":{\"stat\":" + stat + ",\"sv\":" + sv + ",\"atm\":[" + (sec - 20) + ",0],"
                                + "\"dtm\":[" + sec + ",0],\"acktm\":[" + (sec - 5) + ",0],\"v\":1,\"av\":1,\"dv\":0,\"link\":\"\",\"f\":\"\",\"ak\":\"\"}}";
                        stat++;
                    }

                    res += "]}";

                    return res;

                } else if (t == 12) {

                    // Fixed acknowledge reply for preview, whatever was requested.
                    res = "{\"r\":12,\"s\":1,\"ack\":1,\"act\":1,\"ids\":[0]}";

                    return res;

                } else if (t == 97) {

                    // Reports the current time in seconds; stackStart is a fixed value.
                    long sec = System.currentTimeMillis() / 1000;
                    res = "{\"r\":97,\"time\":" + sec + ",\"stackStart\":1504117328}";

                    return res;
                }
            } catch (Exception ex) {
            }

            res = "{\"r\":" + t + "}";

            return res;
        }

        /**
         * Handles cefQueryr requests: 30 returns alarm history, 31 trend samples for the datalog
         * view's tags, and 32 user actions. An unknown t or any failure gives an empty reply.
         */
        public String r(String request) {

            if (saveButton != null && !saveButton.isEnabled()) {
                saveButton.setEnabled(true);
                startTimerLinux();
            }

            Long seq;

            JSONObject obj = (JSONObject) JSONValue.parse(request);
            Long t = (Long) obj.get("t");

            String res;

            try {
                if (t == 30) {

                    seq = (Long) obj.get("seq");

                    // The start of the first history request is kept and then moves forward 10
                    // seconds per row, so later replies continue from where the last one ended
                    // instead of using the new request's start.
                    if (start30L == null) {
                        start30L = (Long) obj.get("start");
                        start30 = 0;
                    }

                    // Only five history replies are served, each with seq advanced by one; later
                    // ones are empty, which ends the sample list. Rows cycle stat through 0 to 4.
                    // Example: start 1000 with three alarms gives dtm 1000, 1010, 1020, and the
                    // next call starts at 1030 because the increment runs before the break.
                    if (start30 < 5) {
                        start30++;
                        seq++;
                        int alarmID = 1;
                        int pos = 0;
                        int stat = 0;
                        res = "{\"r\":30,\"seq\":" + seq + ",\"d\":[";
                        for (int i = 0; i < 10; i++, pos++, start30L += 10) {
                            if (i != 0 && pos >= project.getData().alarmyCAS.alarms.size()) break;

                            if (i != 0) res += ",";

                            try {
                                alarmID = project.getData().alarmyCAS.alarms.get(pos).id;
                            } catch (Exception e) {
                            }

                            res += "{\"id\":" + alarmID + ",\"cell\":{\"stat\":" + stat + ",\"atm\":[" + (start30L - 20) + ",0],"
                                    + "\"dtm\":[" + start30L + ",0],\"acktm\":[" + (start30L - 5) + ",0],"
                                    + "\"av\":1,\"dv\":0,\"ackv\":1,\"acktxt\":\"\",\"user\":-2}}";
                            if (++stat >= 5) stat = 0;
                        }
                        res += "],\"s\":1}";

                    } else {
                        res = "";
                    }
                    return res;

                } else if (t == 31) {

                    // Trend reply: ten points going back 10 seconds each from start, under the
                    // request id found before the first '|' of tags. Every datalog tag gets the
                    // point's index 0 to 9 as its value, and seq is advanced by one. Example: tags
                    // 'r5|...' with start 500 give points at 500, 490, down to 410 under key r5.
                    Long start = (Long) obj.get("start");
                    seq = (Long) obj.get("seq");
                    seq++;

                    String tags = (String) obj.get("tags");

                    String[] tagssplit = tags.split("\\|");
                    String reqID = tagssplit[0];

                    res = "{\"r\":31,\"seq\":" + seq + ",\"d\":{\"" + reqID + "\":{\"d\":[";

                    for (int i = 0; i < 10; i++, start -= 10) {
                        if (i != 0) res += ",";
                        res += "{\"tm\":[" + start + ",0]";
                        for (dlgTagsData tag : datalogView.dlgTags) {
                            res += ",\"" + tag.id + "\":" + i;
                        }
                        res += "}";
                    }

                    res += "]}},\"s\":1}";

                    return res;
                } else if (t == 32) {

                    // Two sample user-action rows, both stamped at start; the request's seq is
                    // returned unchanged.
                    Long start = (Long) obj.get("start");
                    seq = (Long) obj.get("seq");

                    res = "{\"r\":32,\"seq\":" + seq + ",\"d\":[";

                    for (int i = 0; i < 2; i++) {
                        if (i > 0) res += ",";
                        res += "{\"userId\":-2,\"text\":\"user action " + (i + 1) + "\",\"tm\":[" + start + ",0],\"sv\":0}";
                    }

                    res += "],\"s\":1}";

                    return res;

                }
            } catch (Exception e) {
            }

            return "";
        }

        /**
         * Reads '<recipe name>.rcp' as UTF-8 from the last subdirectory listed in
         * ProjectData.subDir under the WWW data directory. A missing file gives an empty reply; a
         * failure is printed and also gives an empty reply.
         */
        public String getdataforrecipes() {

            try {

                File file = new File(data.getWWWDataDir(), ProjectData.subDir[ProjectData.subDir.length - 1] + File.separator + recipe.name + ".rcp");
                if (!file.exists()) {
                    return "";
                }
                return FileUtils.readFileToString(file, "UTF-8");

            } catch (Exception ex) {
                data.printStackTrace(ex);
            }

            return "";
        }

        /**
         * Finds the row of a lookup key by rebuilding each entry's key. The part before '#;#' is
         * split at '@', the key after '@' is looked up in spojeniMap as 'connection;prefix', and
         * the rebuilt key is prefix + name + '@' + connection. Example: entry 'T1@k2#;#1' with k2
         * mapping to 'plc;p_' gives 'p_T1@plc'. On a match the entry's type code goes to tagType;
         * otherwise the result is -1 and tagType keeps its old value.
         */
        private int getTagFromTablePosition(String tag) {
            int pos = 0;

            for (String tag2 : tags) {
                String[] pars2 = tag2.split("#;#");
                if (pars2 != null && pars2.length > 0) {
                    String[] pars3 = pars2[0].split("@");
                    if (pars3 != null && pars3.length >= 2) {
                        String val = spojeniMap.get(pars3[1]);
                        if (val != null) {
                            String[] pars4 = val.split(";");
                            if (pars4 != null && pars4.length > 0) {
                                String tagTab = "";
                                if (pars4.length >= 2) tagTab = pars4[1];
                                tagTab += pars3[0] + "@" + pars4[0];
                                if (tag.equals(tagTab)) {
                                    tagType = pars2[1];
                                    return pos;
                                }
                            }
                        }
                    }
                }
                // Counts every entry, including those skipped, so pos stays equal to the array
                // index and the table row.
                pos++;
            }

            return -1;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonResizable;
    private JButton jButtonShowTags;
    private JButton jButtonTurn;
    private JComboBox<String> jComboBoxLanguage;
    private JComboBox<String> jComboBoxSizes;
    private JLabel jLabelLang;
    private JLabel jLabelRes;
    private JLabel jLabelTitle;
    private JLabel jLabelViewSize;
    /**
     * Holds the browser component; its fixed or free size is what the size combo shows.
     */
    private JPanel jPanelView;
    private JScrollPane jScrollPaneTags;
    private JScrollPane jScrollPaneView;
    private JSplitPane jSplitPaneMain;
    private JTable jTableTags;
    // End of variables declaration//GEN-END:variables
}
