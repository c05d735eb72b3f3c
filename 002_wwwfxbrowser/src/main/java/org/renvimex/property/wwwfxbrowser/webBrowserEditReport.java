/*
 * Hosts a report designer web page inside a NetBeans window, bridging Swing, the JavaFX WebView
 * and the page's JavaScript. initMe copies the designer's script and style resources to a temp
 * folder, fills an HTML template with the report name, the saved report text and generated sample
 * data, and schedules createScene, which loads that page on the JavaFX thread. Once the page has
 * loaded, a Bridge is exposed to it as window.java so that the page can save the report and
 * request image files. Two Swing timers then keep polling the page: one for its modified flag, one
 * to re-install the bridge. Calls into the engine go through Platform.runLater, and UI updates go
 * back through SwingUtilities.invokeLater.
 */
package org.renvimex.property.wwwfxbrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import netscape.javascript.JSObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.renvimex.datamodule.ProjectData;
import org.renvimex.datamodule.base64.Base64;
import org.renvimex.datamodule.data;
import org.renvimex.datamodule.project.Project;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component with the report designer.
 */
@TopComponent.Description(
        preferredID = "webBrowserFXTopComponent",
        persistenceType = TopComponent.PERSISTENCE_NEVER)
public final class webBrowserEditReport extends TopComponent implements ExplorerManager.Provider {

    /**
     * Carries this window's modified state to the platform through fire(true/false) and supplies
     * the lookup; it is created in the constructor and placed in the activated nodes.
     */
    private final DummyNode dummyNode;
    private final ExplorerManager mgr = new ExplorerManager();
    private Project project = null;

    private JFXPanel jfxPanel = new JFXPanel();
    private WebEngine engine;

    /**
     * Report text file that Bridge.saveReport writes and prepareHtml reads when the report is not
     * new.
     */
    private File reportFile;
    private File wwwDir;
    /**
     * Forces the template to receive "undefined" instead of the file contents; prepareHtml also
     * sets it when the file turns out to hold under 10 characters.
     */
    private boolean newReport = false;
    /**
     * Re-installs the bridge object as window.java every 5 seconds once the page has loaded.
     */
    private Timer timerTestCall = null;
    /**
     * Polls the page's modified flag every second; it is started only after a successful page
     * load.
     */
    private Timer testModified = null;
    /**
     * When true, the next save skips the "Saved" dialog; saveReport resets it to false, so it
     * covers exactly one save.
     */
    public Boolean saveSilent = false;
    public Boolean isModified = false;

    /**
     * Per-instance page name, report0.html to report9999.html, so that several open reports can
     * share the one temp folder without overwriting each other's page.
     */
    private final String filename = "report" + new Random().nextInt(10000) + ".html";
    private final Bridge bridge = new Bridge();

    public boolean bridgeLoaded = false;
    public boolean passOne = false;

    /**
     * Returns false to stop the close when the report is modified and the user picks Yes, because
     * saving is asynchronous through the page. Answering No or dismissing the dialog returns true
     * and the changes are discarded.
     */
    public boolean canClose(){
        if(isModified){
            int ret = JOptionPane.showConfirmDialog(this, String.format(ResourceBundle.getBundle("org/renvimex/editor/JSEditor/Bundle").getString("THE-FILE-S-TO-CLOSE-HAS-NOT-BEEN-SAVED-DO-YOU-WANT-TO-SAVE-IT"),reportFile.getName()),ResourceBundle.getBundle("org/renvimex/editor/JSEditor/Bundle").getString("CLOSING-THE-FILE"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
            if(ret==JOptionPane.YES_OPTION){
                this.saveMe();
                return false;
            }
        }                
        return true;        
    }
    
    /**
     * Bold title marks unsaved changes; both branches wrap the display name in HTML so that
     * setHtmlDisplayName renders it.
     */
    public void setMyTitle(Boolean bold){
        if(bold){
            setHtmlDisplayName("<HTML><B>"+this.getDisplayName()+"</B></HTML>");
        }
        else{
            setHtmlDisplayName("<HTML>"+this.getDisplayName()+"</HTML>");
        }
    }
    
    /**
     * Called every second by testModified. The script call must run on the JavaFX thread, and the
     * title change is posted back to Swing. The isModified field and dummyNode are updated on the
     * JavaFX thread. Any exception, for example a non-Boolean result or a page still loading, is
     * ignored, so that tick simply makes no change.
     */
    public void isModified(){
        if(engine == null)return;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try{
                    if(engine != null){
                        Object result =  engine.executeScript("window.isReportModified()");
                        if (result != null) {
                            final Boolean b = (Boolean)result;
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    setMyTitle(b);
                                }
                            });

                            if (b) {
                                isModified = true;
                                dummyNode.fire(true);
                            }
                            else {
                                isModified = false;
                                dummyNode.fire(false);
                            }
                        }
                    }
                }
                catch(Exception ex){

                }
            }
        } );
    }

    /**
     * Flips passOne and returns the new value, so successive calls give true, false, true and so
     * on, starting from the field's false.
     */
    public boolean getPass() {
        this.passOne = !this.passOne;
        return this.passOne;
    }

    /**
     * Call order matters here: resources are copied and wwwDir and project are set before
     * prepareHtml, because prepareHtml writes into wwwDir and makeDatalogsForReports reads project
     * data. Both timers are only built here; createScene starts them after the page load succeeds.
     */
    public void initMe(Project project, final boolean isNew, final File f){
        testModified = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                isModified();
            }
        });
        testModified.setRepeats(true);        
                
        timerTestCall = new Timer(5000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Platform.runLater(new Runnable() {  
                    @Override public void run() {
                        try{                            
                            JSObject jsobj = (JSObject)engine.executeScript("window");
                            jsobj.setMember("java", bridge);
                        }
                        catch(Exception ex){                            
                            data.printStackTrace(ex);
                        }
                    }
                });               
            }
        });     
        timerTestCall.setRepeats(true);
        
        newReport = isNew;
        reportFile = f;
        prepareEnvironment();   /* inicializace prostredi */
        wwwDir=getTempDirectory();
        this.project = project;
        prepareHtml();   /* Inicializace html souboru */        
        jPanel1.setLayout(new BorderLayout());
        jPanel1.add(jfxPanel, BorderLayout.CENTER);
        this.setDisplayName("Report: "+f.getName());
        
        // Keeps the JavaFX runtime alive after its last window closes, so another report window
        // can still use it.
        Platform.setImplicitExit(false);        
        // Builds the scene 100 ms later in a one-shot timer, after the panel has been added to
        // this component.
        Timer  timerk = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                createScene();
            }
        });
        timerk.setRepeats(false);
        timerk.start();
    }
    /**
     * @return the lookup for this node
     */
    public Lookup getLookup() {
        return this.dummyNode.getLookup();
    }
    
    public Project getProject(){
        return this.project;
    }
    
    /**
     * Fills three placeholders in the bundled reportdesigner.html: the report name as a quoted
     * string, the report text or the literal undefined, and the JSON sample data. The result is
     * written to wwwDir/filename. A file shorter than 100 bytes counts as empty, and so does
     * content under 10 characters, which also sets newReport.
     */
    private void prepareHtml(){
        InputStream inputStream = this.getClass().getResourceAsStream("reportdesigner.html");
        try{        
            String doc = IOUtils.toString(inputStream, "UTF-8");
            String jmeno= "Report.mrt";
            if(reportFile!=null)jmeno = reportFile.getName();
            doc = doc.replace("__replace__this__for__report_name__", "\""+jmeno+"\"");
            /*Zkontroluj jestli main soubor existuje*/
            Boolean isempty=false;
            if(reportFile.exists()){
                if(reportFile.length()<100)isempty=true;                
            }
            if(newReport || !reportFile.exists() || isempty){
                doc = doc.replace("__replace__this__for__report__", "undefined");                
            }
            else{
                String rep = FileUtils.readFileToString(reportFile, "UTF-8");
                if(rep!=null && rep.length()>=10){
                    // The file contents are inserted as they are, with no quoting, in place of the
                    // report placeholder.
                    doc = doc.replace("__replace__this__for__report__", rep);
                }
                else{
                    newReport=true;
                    doc = doc.replace("__replace__this__for__report__", "undefined");
                }                      
            }
            String reportData = makeDatalogsForReports();
            doc = doc.replace("__replace__this__for__data__", reportData);
            FileUtils.writeStringToFile(new File(wwwDir,filename), doc, "UTF-8");  
        }
        catch(IOException ex){
            data.printStackTrace(ex);
        }
        // The template stream is closed whether or not the fill succeeded; a close failure is
        // ignored.
        try{
            inputStream.close();
        }
        catch(Exception ex){
        
        }
    }
    

/**
 * Everything here runs on the JavaFX thread, because the WebView and its engine must be created
 * and used there.
 */
private void createScene() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {   
                WebView view = new WebView();
                engine = view.getEngine();

                engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {                                            
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
                        // On a successful load the page gets a fresh Bridge as window.java, and
                        // only then do polling and bridge refresh start, so that the scripts never
                        // run against a page that isn't loaded.
                        if (newState == Worker.State.SUCCEEDED) {
                            JSObject jsobj = (JSObject)engine.executeScript("window");
                            jsobj.setMember("java", new Bridge());  
                            timerTestCall.start();  
                            testModified.start();
                        }                            
                    }
                });                                                             

                engine.getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>() {
                    @Override
                    public void changed(ObservableValue<? extends Throwable> o, Throwable old, final Throwable value) {
                        // A failure report is shown only when the load worker is actually in the
                        // FAILED state; the dialog is posted to the Swing thread and parented to
                        // the main window.
                        if (engine.getLoadWorker().getState() == Worker.State.FAILED) {
                           SwingUtilities.invokeLater(new Runnable() {
                              @Override
                              public void run() {
                                JOptionPane.showMessageDialog(
                                     WindowManager.getDefault().getMainWindow(),
                                     (value != null) ?
                                       engine.getLocation() + "\n" + value.getMessage() :
                                       engine.getLocation() + "\nUnexpected error.",
                                     "Loading error...",
                                     JOptionPane.ERROR_MESSAGE);
                              }
                           });
                        }
                    }
                });

                jfxPanel.setScene(new Scene(view));       
                String s ="file:///"+wwwDir.getAbsolutePath()+"/"+filename;
                s=s.replace("\\", "/");
                System.out.println(s);
                loadURL(s);
                activate();     
            }
        });
    }
    
    /**
     * Requests focus for this window one second later, in a single-shot Swing timer that runs on
     * the Swing thread.
     */
    private void activate(){
        Timer timer = new Timer(1000, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                requestActive();
            }
        });
        timer.setRepeats(false);
        timer.start();          
    }
    
    public void loadURL(final String url) { //url se musi dat ve formatu "file:///cesta/index.html" nebo "http://nastaveni-serveru"
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String tmp = toURL(url);
                if (tmp == null) {
                    tmp = toURL("http://" + url);
                }
                engine.load(tmp);
            }
        });
    }    
            
     /**
      * Returns the normalized external form, or null when java.net.URL rejects the address.
      */
     private static String toURL(String address) { //kontrolni metoda pro loadURL(url);
        try {
            final URL url = new URL(address);
            return url.toExternalForm();
        } catch (MalformedURLException exception) {
            return null;
        }
    }    
           
    /**
     * Tato metoda slouzi k prevodu obrazku do base64 formatu.
     * @param filePath cesta k souboru
     * @return obrazek v base64 formatu
     */    
    public static String getBase64(String filePath) throws Exception{
        // On any read error the exception is printed and an empty string is returned; callers test
        // isEmpty() to detect this.
        String h = "";
        FileInputStream fis = null;
       try{
            File f = new File(filePath);
            // The buffer is sized from the file length and filled by a single read call.
            byte[] b = new byte[(int)f.length()];
            
            fis = new FileInputStream(f);
            fis.read(b);
            h = Base64.encodeBytes(b);
       }
       catch(Exception ex){
            data.printStackTrace(ex);            
       }
        try{
            if(fis!=null)fis.close();
        }
        catch(Exception ex){
    
        }
        return h;
    }     
    
    /**
     * Its public methods are callable from page scripts as window.java.method(...) once
     * createScene or timerTestCall has installed an instance.
     */
    public class Bridge {
        /* tato funce je volana z javascriptu pri uzivatelovi interakci s prohlizecem */
        public void saveReport(final String report) {
            try{
                // Writes the whole report text to reportFile in UTF-8, replacing the previous
                // contents. An IOException is only printed, so the title and the modified state
                // stay unchanged.
                FileUtils.writeStringToFile(reportFile, report,"UTF-8");  

                // UI work is posted to the Swing thread because this method is called from the
                // page, on the JavaFX thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        setMyTitle(false);
                        dummyNode.fire(false);
                        if(!saveSilent){
                            JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(), "Saved",
                            "Report", JOptionPane.INFORMATION_MESSAGE);                    
                        }
                        saveSilent=false;
                    }
                });    
            }
        catch(IOException ex){
            data.printStackTrace(ex);
        }
                                    
        }
        
        public void testCall(){            
            // Page scripts can call this to show that the bridge is reachable; nothing here resets
            // it.
            bridgeLoaded=true;
        }
        
        /**
         * Opens the chooser one second later on the Swing thread, not inside the JavaScript call.
         * The picked file goes back to the page as a data URL by calling window.fr.onload with an
         * object shaped like a load event, holding target.result.
         */
        public void getFile(String filter){
            Timer t = new Timer(1000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e1) {
                    JFileChooser fc = new JFileChooser();
                    int returnVal = fc.showOpenDialog(null);
                    if(returnVal == JFileChooser.APPROVE_OPTION){
                        File f = fc.getSelectedFile();
                        try{
                            String base64String = getBase64(f.getAbsolutePath());                           
                            if(base64String.isEmpty())return; // the file could not be read
                            // The extension is the text after the last dot: "logo.PNG" gives
                            // "PNG", "a.j-pg" gives "jpg" after filtering, and a name without dots
                            // gives the whole name.
                            String[] pole = f.getName().split("\\.");
                            // only alphanumerics may reach the script string
                            String ext = pole[pole.length -1].replaceAll("[^A-Za-z0-9]", "");
                            // Builds "data:image/<ext>;base64,..."; the Base64 alphabet of
                            // letters, digits, +, / and = contains no double quote, so the value
                            // cannot end the quoted script literal.
                            base64String = "data:image/" + ext + ";base64," + base64String;                          
                            runJavaScript("var pom=new Object(); pom.target=new Object(); pom.target.result=\""+base64String+"\";  window.fr.onload(pom);");
                        }
                        catch(Exception ex){                            
                            data.printStackTrace(ex);
                        }
                    }
                }
            });
            t.setRepeats(false);
            t.start();           
        }
        
    }



    /**
     * Copies a classpath resource stored next to this class into the temp folder, and only when no
     * file of that name is there yet, so existing copies are reused across reports. A copy failure
     * is printed and leaves the file absent.
     */
    private void saveFile(String res){
        File tmp = getTempDirectory();
        File target = new File(tmp,res);
        if(!target.exists()){
            InputStream inputStream = this.getClass().getResourceAsStream(res);
            try{
                Files.copy(inputStream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch(IOException ex){
                data.printStackTrace(ex);
            }
            try{
                inputStream.close();
            }
            catch(Exception ex){
        
            }                        
        }        
    }
    /**
     * Puts the designer's stylesheets and scripts beside the generated page, so that it can load
     * them by relative name from the same folder.
     */
    public void prepareEnvironment(){
        saveFile("stimulsoft.viewer.office2013.whiteblue.css");
        saveFile("stimulsoft.designer.office2013.whiteblue.css");
        saveFile("stimulsoft.reports.js");
        saveFile("stimulsoft.viewer.js");
        saveFile("stimulsoft.designer.js");
    }
       
    /**
     * One shared folder under java.io.tmpdir named renviMexReports, created with any missing
     * parents on first use.
     */
    public File getTempDirectory() {
        File outFile = new File(System.getProperty("java.io.tmpdir"), "renviMexReports");
        if (!outFile.exists()) {
            outFile.mkdirs();
        }
        return outFile;
    }      
    
    /**
     * The dummy node is both the activated node and the only entry in this window's lookup, so its
     * state is what the platform sees for this window.
     */
    public webBrowserEditReport() {
        initComponents();
        setName(NbBundle.getMessage(webBrowserEditReport.class, "CTL_webBrowserFXTopComponent"));
        setToolTipText(NbBundle.getMessage(webBrowserEditReport.class, "HINT_webBrowserFXTopComponent"));
        this.dummyNode = new DummyNode(this);
        this.setActivatedNodes(new Node[]{this.dummyNode});
        Lookup l = new ProxyLookup(new Lookup[]{
            Lookups.fixed(dummyNode)
        });
        associateLookup(l);
       
    }

    /**
     * White panel with a 400x300 preferred size; initMe later replaces its layout with
     * BorderLayout to hold the JavaFX panel.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        setLayout(new BorderLayout());
        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setDoubleBuffered(false);
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 400, Short.MAX_VALUE));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 300, Short.MAX_VALUE));
        add(jPanel1, BorderLayout.CENTER);
    }
    
    private JPanel jPanel1;

    @Override
    public void componentOpened() {
        
    }

    /**
     * Stops both timers, releases the engine and panel, and deletes this instance's generated
     * page. Any exception, for example when initMe never ran and the timers are null, is ignored,
     * so closing never fails.
     */
    @Override
    public void componentClosed() {
       try{
           testModified.stop();
           timerTestCall.stop();
           timerTestCall.setRepeats(false);
           timerTestCall=null;
           engine=null; 
           jfxPanel.removeAll();
           jfxPanel=null;
           File f = new File(wwwDir, filename);
           f.delete();           
       }
       catch(Exception ex){
              
       }
         
    }

    /**
     * Stores only a version marker.
     */
    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        String version = p.getProperty("version");        
    }
    
    /**
    * Metoda pro zapsani testovacich dat pro zobrazeni v designeru
    */
    private String makeDatalogsForReports() {  
        int cyklu=100;
        String s="{\n";
        s+="\"alarms\"  : [";
        long datetime = new Date().getTime();
        // Subtracts 100 minutes; because each row adds one minute before formatting, the last row
        // falls on the current minute.
        datetime=datetime-(cyklu*60*1000);
        int k=0;
        for(int j=1;j<=cyklu;j++){
            k++;
            s+="{\n";
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");            
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            datetime = datetime + (1000*60);
            String dateString = dateFormat.format(datetime) + "Z";                            
            
            s+="\t\"acknowledge_time\" : \""+dateString+"\"";s+= ",\n";
            s+="\t\"acknowledge_value\" : "+k;s+= ",\n";
            s+="\t\"activation_time\" : \""+dateString+"\"";s+= ",\n";
            s+="\t\"activation_value\" : "+k;s+= ",\n";
            
            s+="\t\"deactivation_time\" : \""+dateString+"\"";s+= ",\n";
            s+="\t\"deactivation_value\" : "+k;s+= ",\n";
            
            s+="\t\"area\" : \"area_"+j+"\"";s+= ",\n";
            s+="\t\"device\" : \"device_"+j+"\"";s+= ",\n";
            
            s+="\t\"message\" : \"message_"+j+"\"";s+= ",\n";
            s+="\t\"severity\" : "+j;s+= ",\n";
            s+="\t\"status\" : 1";s+= ",\n";
                        
            s+="\t\"value\" : "+k;s+= ",\n";
            s+="\t\"user\" : \"user_name\"";            
            
            if(j!=cyklu){
                s+="\n}, \n";            
            }
            else{
                // The trailing comma separates the alarms array from the usra array that follows.
                s+="\n}],";
            }    
            
        }

        s+="\"usra\"  : [";
        datetime = new Date().getTime();
        datetime=datetime-(cyklu*60*1000);
        k=0;
        for(int j=1;j<=cyklu;j++){
            k++;
            s+="{\n";
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");            
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            datetime = datetime + (1000*60);
            String dateString = dateFormat.format(datetime) + "Z";                            
            
            s+="\t\"time\" : \""+dateString+"\"";s+= ",\n";
            s+="\t\"severity\" : "+j;s+= ",\n";
            s+="\t\"id\" : "+j;s+= ",\n";
            
            s+="\t\"text\" : \"text_" + k+ "\"";s+= ",\n";
            s+="\t\"user\" : \"user_name\"";            
            
            if(j!=cyklu){
                s+="\n}, \n";            
            }
            else{
                // No comma here; the datalog section below adds one only when the project has
                // datalogs.
                s+="\n}]";
            }    
            
        }
        
        
       
        if(project.getData().datalogs.datalogs.size()>0){
            s+=",\n";
            for( int kk=0;kk<project.getData().datalogs.datalogs.size();kk++){
                ProjectData.datalog dlg = project.getData().datalogs.datalogs.get(kk);
                if(dlg.tags.size()>0){
                    // Adds a separator only if the text doesn't already end in one, so the first
                    // datalog reuses the comma added above and later ones get their own.
                    if(!s.endsWith(",\n"))s+=",\n";                    
                    s+="\""+dlg.name+"\"  : [";
                    // k restarts at 0 per datalog and advances once per tag across rows, so three
                    // tags give 0, 1, 2 in the first row and 3, 4, 5 in the second.
                    k=0;
                
                    long datetime2 = new Date().getTime();
                    datetime2=datetime2-(cyklu*60*1000);
                
                    for(int j=1;j<=cyklu;j++){
                        s+="{\n";
                    
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");                        
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        datetime2 = datetime2 + (1000*60);
                        String dateString = dateFormat.format(datetime2) + "Z";                        
                    
                        s+="\t\"datetime\" : \""+dateString+"\"";s+= ",\n";
                    
                        for(int i=0;i<dlg.tags.size();i++){
                            ProjectData.datalogTag tag = dlg.tags.get(i);
                            s+="\t\"" + tag.name + "\"";
                            s+=" : ";
                            // Tags of type 5 receive the counter as a quoted string, all others as
                            // a bare number.
                            if(tag.type == 5){                            
                                s+="\""+k+"\"";                             
                            }
                            else                                                    
                                s+=k;
                            if (i != dlg.tags.size()-1) {
                                s+=",\n";
                            }
                            k++;
                        }
                        if(j!=cyklu){
                            s+="\n}, \n";            
                        }
                        else{
                            s+="\n}]";
                        }
                
                    }
                }                
                // The closing brace follows the last datalog by index, whether or not that datalog
                // had tags.
                if(kk == project.getData().datalogs.datalogs.size()-1){
                    s+="\n}\n";
                }                
            }
        }
        else{
           s+="\n}\n";
        }           
        return s;
    }

    public ExplorerManager getExplorerManager() {
        
        return this.mgr;
    }

    
    /**
     * Saving goes through the page's onSaveReport function; within this class only
     * Bridge.saveReport writes reportFile.
     */
    public void saveMe(){
        runJavaScript("window.onSaveReport();");                
    }
    
    /**
     * Posts the script to the JavaFX thread, where WebEngine must be used; it runs later, and its
     * result is discarded.
     */
    private void runJavaScript(final String s){
        Platform.runLater(new Runnable() {
           @Override
           public void run() {
               engine.executeScript(s);
           }
       });                
    }
}
