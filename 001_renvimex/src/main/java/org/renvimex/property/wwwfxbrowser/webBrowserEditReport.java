/*
 * Hosts an HTML report designer in an embedded browser inside a NetBeans window, and keeps a
 * report file on disk in step with it. After construction, initMe copies the page's CSS and script
 * resources into a temp folder and fills a bundled HTML template with the report name, theme CSS,
 * the report text and generated sample JSON data. It then loads that page through MyJCEF and
 * registers four message routers. The page calls back through those routers into Bridge, which
 * saves the report, feeds picked images and tracks the modified flag. Java asks the page to save
 * by running window.onSaveReport, and waits for the flag to clear.
 */
package org.renvimex.property.wwwfxbrowser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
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

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.network.CefRequest;
import org.renvimex.datamodule.MyJCEF;
import org.renvimex.datamodule.ProjectData;
import org.renvimex.datamodule.base64.Base64;
import org.renvimex.datamodule.data;
import org.renvimex.datamodule.project.Project;
import org.renvimex.property.buttons.OptionPaneDialogs;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

/**
 * Designs and previews html reports in an embedded browser.
 */
@TopComponent.Description(preferredID = "webBrowserEditReport",
        persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED)
  @SuppressWarnings({"unchecked","rawtypes"})
public final class webBrowserEditReport extends TopComponent   implements ExplorerManager.Provider   {
    // Source of the texts for the close dialog in canClose.
    private final ResourceBundle bundle = ResourceBundle.getBundle("org/renvimex/property/wwwfxbrowser/Bundle");
    
    // Browser wrapper owned by this window; it is stopped both in closeEditor and in
    // componentClosed.
    private final MyJCEF myJCEF = new MyJCEF();
    
    // Set as the activated node and exposed in the lookup; Bridge calls fire on it with the
    // current modified state.
    private final DummyNode dummyNode;
    private final ExplorerManager mgr = new ExplorerManager();    
    
    // Must be set before prepareHtml runs, because makeDatalogsForReports reads its datalogs.
    private Project project=null;
    private File reportFile;
    // Same folder as getTempDirectory, where prepareEnvironment puts the files the page refers to.
    private File wwwDir;    
    
    // When true, prepareHtml inserts undefined instead of the file contents; prepareHtml also sets
    // it when the file holds under 10 characters.
    private boolean newReport=false;
    // One-shot 4 s check, started on the first load end; it only prints a debug line when no
    // modified query has arrived by then.
    private Timer testModified=null;
    public Boolean saveSilent=false; 
    // Written from browser router callbacks and polled by saveMeAndWait, hence volatile.
    public volatile Boolean isModified=false; 
    // Random 0–9999 suffix picked once per instance, e.g. report4821.html; componentClosed deletes
    // this file.
    private final String filename="report"+new Random().nextInt(10000)+".html";
        
    private final Bridge bridge = new Bridge();
    public boolean bridgeLoaded = false;
    // Flipped on every getPass call.
    public boolean passOne=false;
    public boolean starting=true;     

    // Lets only the first onLoadEnd callback start the check timer; later load ends, such as
    // frames or reloads, are ignored.
    private boolean onLoadEnd=true;
    // Set by the first isReportModified query and read by the testModified timer.
    private boolean wasQuery=false;
        
    // Java targets of the page's queries; each method is called by one of the router handlers
    // below.
    public class Bridge {
        /**
         * Writes the page's text as it is, in UTF-8, over reportFile. It clears isModified at
         * once, which ends the wait loop in saveMeAndWait. On an IOException the flag and the
         * title stay unchanged.
         */
        public void saveReport(String report) {
            try {                
                FileUtils.writeStringToFile(reportFile, report, "UTF-8"); 
                isModified=false;
                  
                // Title and node updates are queued onto the Swing event thread, since this call
                // comes from the browser's message router.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setMyTitle(false);
                        dummyNode.fire(false);
                        // Always reset to false after a successful save.
                        saveSilent=false;
                    }
                });
            } catch (IOException ex) {
                data.printStackTrace(ex);
            }
        }
        public void testCall() {                
            bridgeLoaded=true;
        } 
        /**
         * The argument is not used. One second later, on the Swing thread, a file chooser opens.
         * The chosen file goes to the page as a data URL whose image type is taken from the text
         * after the last dot: logo.png gives data:image/png;base64,..., and a.tar.gz gives gz.
         */
        public void getFile(String file) {                
            Timer t=new Timer(1000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {                     
                     final JFileChooser fc = new JFileChooser();                     
                     int returnVal = fc.showOpenDialog(null);                     
                     if (returnVal == JFileChooser.APPROVE_OPTION) {                                                  
                         File f = fc.getSelectedFile();                         
                         try {
                            String base64String=getBase64(f.getAbsolutePath());                            
                            // An empty result is what getBase64 returns when any read error
                            // occurs.
                            if (base64String.isEmpty()) return; // the file could not be read
                            String pole[]=f.getName().split("\\.");
                            String ext=pole[pole.length-1];

                            base64String ="data:image/"+ext+";base64,"+base64String;                            
                            // Builds an object shaped like a FileReader load event (target.result)
                            // and passes it to window.fr.onload, so the page must already have set
                            // window.fr.
                            runJavaScript("var pom=new Object(); pom.target=new Object(); pom.target.result=\""+base64String+"\";  window.fr.onload(pom);");
                         } catch (Exception ex) {
                            data.printStackTrace(ex);
                         } 
                     }                    
                }
            });
            t.setRepeats(false);            
            t.start();
        } 
        /**
         * A null request is ignored. Only "true" or "1", in any letter case, count as modified:
         * "TRUE" makes the title bold and "0" makes it plain.
         */
        public void isReportModified(String result) {  
            if (result !=null) {
                final boolean is=result.equalsIgnoreCase("true") || result.equalsIgnoreCase("1");

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setMyTitle(is);
                    }
                });
                // The flag and the node event are set on the calling thread, while the title
                // changes later on the Swing thread.
                if (is) { isModified=true; dummyNode.fire(true);   }
                else { isModified=false; dummyNode.fire(false); }
            }
        }        
    }


    // Builds the panel, name and tooltip, and publishes dummyNode together with its own lookup. No
    // browser exists yet; initMe has to be called to load the page.
    public webBrowserEditReport() {
        initComponents();
        setName(NbBundle.getMessage(webBrowserEditReport.class, "CTL_webBrowserEditReport"));
        setToolTipText(NbBundle.getMessage(webBrowserEditReport.class, "HINT_webBrowserEditReport"));
        
        dummyNode = new DummyNode(this);
        setActivatedNodes(new Node[]{dummyNode});
        Lookup l = new ProxyLookup(new Lookup[]{Lookups.fixed(new Object[]{dummyNode}), dummyNode.getLookup()});
        associateLookup(l);                
    } 

    // Always lets the window close. When the report is modified, a Yes answer saves and waits up
    // to five seconds; No discards the page's unsaved changes.
    @Override
    public boolean canClose() {    
        if (isModified) {            
            final int ret=new OptionPaneDialogs().ConfirmDialog(this, String.format(bundle.getString("THE-FILE-S-TO-CLOSE-HAS-NOT-BEEN-SAVED-DO-YOU-WANT-TO-SAVE-IT"), reportFile.getName()),
                bundle.getString("CLOSING-THE-FILE"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null);
            if (ret==JOptionPane.YES_OPTION) {                        
                saveMeAndWait(); // before componentClosed stops the browser
            }         
        }
        return true;
    }    
    
    // Wraps the display name in HTML and makes it bold while the report is modified.
    public void setMyTitle(Boolean bold) {
        if (bold) setHtmlDisplayName("<HTML><B>"+getDisplayName()+"</B></HTML>");
        else setHtmlDisplayName("<HTML>"+getDisplayName()+"</HTML>");        
    } 
        
    // Toggles and returns the new value, so calls from the initial false give true, false, true,
    // and so on.
    public boolean getPass() {
        passOne=!passOne; return passOne;
    }
    
    // Order matters: project and reportFile are set before prepareHtml reads them, and the
    // resources are copied before the page is built and loaded.
    public void initMe(Project project, boolean isNew, File f) {
        this.project=project;
        //--------------------------------------------------------------------
        testModified=new Timer(4000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!wasQuery) {
                    if (ProjectData.DEBUG) System.out.println("......... bridge not run, close webBrowserEditReport");                    
                }
            }
        });
        testModified.setRepeats(false);
        //--------------------------------------------------------------------        
                
        this.newReport=isNew;
        this.reportFile=f;  
        prepareEnvironment();
        
        wwwDir=getTempDirectory();
        prepareHtml();
        // Replaces the GroupLayout from initComponents; createScene then places the browser into
        // this panel.
        jPanelWeb.setLayout(new BorderLayout());
        
        setDisplayName("Report: "+f.getName());    
        // createScene runs once, 100 ms later, on the Swing thread.
        Timer timerk=new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                createScene();
            } 
        });
        timerk.setRepeats(false);   
        timerk.start();
    }    
    
    public void refreshNode() {
        dummyNode.refreshMe();
    }
    
    public Project getProject() {
        return project;
    }
    
    public File getReportFile() {
        return reportFile;
    }        
    
    // Saves and waits first, while the browser is still alive, then stops the browser and the
    // check timer before closing.
    public void closeEditor() {
        saveMeAndWait();
        myJCEF.stopBrowser();
        if (testModified!=null && testModified.isRunning()) {
            testModified.stop();
            testModified=null;
        }
        close();
    }         
    
    // Reads the bundled template and replaces every occurrence of each placeholder, then writes
    // the result as wwwDir/filename, the file that createScene loads.
    private void prepareHtml() {
        final InputStream inputStream = this.getClass().getResourceAsStream("reportdesigner.html");
        try {        
            String doc=IOUtils.toString(inputStream, "UTF-8");
            String jmeno="Report.mrt";
                
            if (reportFile!=null) jmeno=reportFile.getName();            
            // Quoted so the placeholder becomes a string literal, e.g. "Sales.mrt".
            doc=doc.replace("__replace__this__for__report_name__", "\""+jmeno+"\"" );   

            // Picks the light or the dark pair of CSS files to match the current look and feel.
            if (new org.renvimex.datamodule.Utility().isLaFLight()) {                
                doc=doc.replace("__replace__this__for__viewer_css__", "stimulsoft.viewer.office2013.whiteblue.css" );   
                doc=doc.replace("__replace__this__for__designer_css__", "stimulsoft.designer.office2013.whiteblue.css" );   
            } else {
                doc=doc.replace("__replace__this__for__viewer_css__", "stimulsoft.viewer.office2013.verydarkgrayblue.css" );   
                doc=doc.replace("__replace__this__for__designer_css__", "stimulsoft.designer.office2013.verydarkgrayblue.css" );
            }

            Boolean isempty=false;
            if (reportFile.exists()) {            
                // An existing file under 100 bytes, such as a fresh empty one, is treated like a
                // new report.
                if (reportFile.length()<100) isempty=true;
            }
            
            if (newReport || !reportFile.exists() || isempty) { 
                doc=doc.replace("__replace__this__for__report__", "undefined" );
            } else {            
                String rep=FileUtils.readFileToString(reportFile, "UTF-8");                                
                
                if (rep==null || rep.length()<10) {
                    newReport=true;
                    doc=doc.replace("__replace__this__for__report__", "undefined" );
                } else {
                    // The report text is inserted into the page without any escaping.
                    doc=doc.replace("__replace__this__for__report__", rep );
                }                                
            } 

            // Generated sample data, not values read from the project's logs.
            String reportData=makeDatalogsForReports();
            doc=doc.replace("__replace__this__for__data__", reportData );
            FileUtils.writeStringToFile(new File(wwwDir, filename), doc, "UTF-8");            
        } catch (IOException ex) {
            data.printStackTrace(ex);
        }
        try { if (inputStream!=null) inputStream.close(); } catch (Exception e)   {  }
    }      
    
    /**
    * Handler for messages from the web page.
    *      
    */ 
    private class MessageRouterHandlerSaveReport extends CefMessageRouterHandlerAdapter {
        /**
         * Returning true after success("") marks the query as handled by this router.
         */
        @Override
        public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent,CefQueryCallback callback) {            
            System.out.println("... onQuerySaveReport");
            bridge.saveReport(request);
            callback.success("");
            return true;
        }
  }
    private class MessageRouterHandlerGetFile extends CefMessageRouterHandlerAdapter {
        @Override
        public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent,CefQueryCallback callback) {            
            System.out.println("... onQueryGetFile: request="+request);
            bridge.getFile(request);
            callback.success("");
            return true;
        }
  }  
    private class MessageRouterHandlerTestCall extends CefMessageRouterHandlerAdapter {
        @Override
        public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent,CefQueryCallback callback) {            
            System.out.println("... onQueryTestCall: request="+request);
            bridge.testCall();
            callback.success("");
            return true;
        }
  }      
    private class MessageRouterHandlerIsReportModified extends CefMessageRouterHandlerAdapter {
        @Override
        public boolean onQuery(CefBrowser browser, CefFrame frame, long query_id, String request, boolean persistent,CefQueryCallback callback) {            
            System.out.println("... onQueryIsReportModified: request="+request);
            // Set before delegating, so the 4 s check can see that the page answered.
            wasQuery=true;                        
            bridge.isReportModified(request);
            callback.success("");            
            return true;
        }
    }  
    
    /**
    * Create scene.
    *      
    */      
    private void createScene() {                            
        String s="file:///"+wwwDir.getAbsolutePath()+"/"+filename;  
        s=s.replace("\\", "/");
        
        myJCEF.initializeCefApp(jPanelWeb, getURL(s));       
        
        // These query names have to match the names the page uses; all four share the same cancel
        // name.
        myJCEF.addMessageRouter("cefQuerySaveReport", "cefCancel", new MessageRouterHandlerSaveReport() );        
        myJCEF.addMessageRouter("cefQueryGetFile", "cefCancel", new MessageRouterHandlerGetFile() );
        myJCEF.addMessageRouter("cefQueryTestCall", "cefCancel", new MessageRouterHandlerTestCall() );
        myJCEF.addMessageRouter("cefQueryIsReportModified", "cefCancel", new MessageRouterHandlerIsReportModified() );
        
        activate();                 
           
        // Replaces any load handler already on the client, so only this handler sees load events.
        myJCEF.getClient().removeLoadHandler();
        myJCEF.getClient().addLoadHandler(new CefLoadHandler() {
            @Override
            public void onLoadingStateChange(CefBrowser browser, boolean isLoading, boolean canGoBack, boolean canGoForward) {             
                            
            } 
            @Override
            public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType) {                
            }
          
            @Override
            public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {             
                if (onLoadEnd) {
                    onLoadEnd=false;                 
                    starting=false;                
                    
                    // Starts the 4 s check only if it exists and is not already running.
                    if (testModified!=null && !testModified.isRunning()) testModified.start();
                }           
            }

            @Override
            public void onLoadError(CefBrowser browser, CefFrame frame, ErrorCode errorCode,
              String errorText, String failedUrl) {
            }
        });  
        myJCEF.revalidate();
    }    
    
    
    // Calls requestActive once, one second later, on the Swing thread.
    private void activate() {
        Timer timer=new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requestActive();
            }        
        });
        timer.setRepeats(false); 
        timer.start();          
    }    
    
    public String getURL(String url) {
        String tmp=toURL(url);
        if (tmp==null) tmp=toURL("http://"+url);
        return tmp;
    }
    
    // Same fallback as getURL; the possibly null result is passed straight to the browser.
    public void loadURL(String url) {
        String tmp=toURL(url);
        if (tmp==null) tmp=toURL("http://"+url);
        myJCEF.loadURL(tmp);
    }    
        
    private static String toURL(String str) {
      try {
        return new URL(str).toExternalForm();
      } catch (MalformedURLException exception) {
        return null;
      }
    } 
    
    // Reads the whole file into a buffer sized to its length and encodes it. Any exception is
    // logged and the result is then the empty string.
    public static String getBase64(String filePath) throws Exception
    {
        String h="";
        FileInputStream fis=null;
        try {
            File f = new File(filePath);
            byte bytes[] = new byte[(int) f.length()]; 
            fis = new FileInputStream(f);
            fis.read(bytes);       
            h = Base64.encodeBytes(bytes);
        } catch (Exception ex) {
            data.printStackTrace(ex);
        }  
        try { if (fis!=null) fis.close(); } catch (Exception e)   {  }
        return h;
    }    
    
    // The panel's GroupLayout asks for 400 by 300 and allows shrinking to zero; the panel fills
    // the window's centre.
    private void initComponents() {
        jPanelWeb = new JPanel();

        setLayout(new BorderLayout());

        jPanelWeb.setDoubleBuffered(false);

        GroupLayout jPanelWebLayout = new GroupLayout(jPanelWeb);      
        jPanelWeb.setLayout(jPanelWebLayout);
        jPanelWebLayout.setHorizontalGroup(
            jPanelWebLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        jPanelWebLayout.setVerticalGroup(
            jPanelWebLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );

        add(jPanelWeb, BorderLayout.CENTER);
    }           
 

    @Override
    public void componentOpened() {
    }

    // Stops the timer, deletes this instance's page file and stops the browser. It then installs a
    // fresh default CookieManager, which drops earlier cookies. Exceptions are swallowed so that
    // closing goes on.
    @Override
    public void componentClosed() {
        try {            
            if (testModified!=null && testModified.isRunning()) {
                testModified.stop();
                testModified.setRepeats(false);
                testModified=null;
            }
            
            File f=new File(wwwDir, filename);
            f.delete();
            
            myJCEF.stopBrowser();                     
            CookieHandler.setDefault(new CookieManager());
        } catch (Exception e)   {    }        
    }

    // Only a version entry is stored; readProperties restores nothing.
    void writeProperties(Properties p) {        
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        
    }  

    // Builds JSON text with 100 sample records each for "alarms", for "usra" and for every datalog
    // that has tags. Timestamps start 100 minutes before the call and add one minute before each
    // record. At 10:00:00.000 UTC the first record is 08:21:00.000Z and the last is 10:00:00.000Z.
    private String makeDatalogsForReports() {
        int cyklu=100;
        StringBuilder sb=new StringBuilder();
        sb.append("{\n");
        
        //-------ALARM------------------------------------------------------------------------------   
        sb.append("\"alarms\"  : [");
        long datetime=new Date().getTime();
        // 100 * 60 * 1000 = 6,000,000 ms, well inside int range.
        datetime-=cyklu*60*1000;
        
        int k=0;
        for (int j=1; j<=cyklu;j++) {
            k++;        
            sb.append("{\n");
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");            
            // UTC formatting is what makes the appended Z correct.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            datetime+=1000*60;
            String dateString=dateFormat.format(datetime)+"Z";
            
            sb.append("\t\"acknowledge_time\" : \""+dateString+"\"");
            sb.append(",\n");
            sb.append("\t\"acknowledge_value\" : "+k);
            sb.append(",\n");
            sb.append("\t\"activation_time\" : \""+dateString+"\"");
            sb.append(",\n");
            sb.append("\t\"activation_value\" : "+k);
            sb.append(",\n");
            sb.append("\t\"deactivation_time\" : \""+dateString+"\"");
            sb.append(",\n");
            sb.append("\t\"deactivation_value\" : "+k);
            sb.append(",\n");
            sb.append("\t\"area\" : \"area_"+j+"\"");
            sb.append(",\n");
            sb.append("\t\"device\" : \"device_"+j+"\"");
            sb.append(",\n");
            sb.append("\t\"message\" : \"message_"+j+"\"");
            sb.append(",\n");
            sb.append("\t\"severity\" : "+j);
            sb.append(",\n");
            sb.append("\t\"status\" : 1");
            sb.append(",\n");
            sb.append("\t\"value\" : "+k);
            sb.append(",\n");
            sb.append("\t\"user\" : \"user_name\"");            
            // Records are separated by "}, ". The last alarm record also closes the array and adds
            // a comma, because "usra" follows.
            if (j!=cyklu) sb.append("\n}, \n");
            else sb.append("\n}],");
        }        
        
        
        //-------USER ACTION------------------------------------------------------------------------   
        sb.append("\"usra\"  : [");
        datetime=new Date().getTime();
        datetime-=cyklu*60*1000;
        
        k=0;        
        for (int j=1; j<=cyklu;j++) {
            k++;        
            sb.append("{\n");
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");            
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            datetime+=1000*60;
            String dateString=dateFormat.format(datetime)+"Z";
            
            sb.append("\t\"time\" : \""+dateString+"\"");
            sb.append(",\n");
            sb.append("\t\"severity\" : "+j);
            sb.append(",\n");
            sb.append("\t\"id\" : "+j);
            sb.append(",\n");
            sb.append("\t\"text\" : \"text_"+k+"\"");
            sb.append(",\n");
            sb.append("\t\"user\" : \"user_name\"");
            if (j!=cyklu) sb.append("\n}, \n");
            else sb.append("\n}]");
        }
        
        if (project.getData().datalogs.datalogs.size()>0) {
            sb.append(",\n");
            
            
            for (int kk=0; kk<project.getData().datalogs.datalogs.size(); kk++) {
                ProjectData.datalog dlg=project.getData().datalogs.datalogs.get(kk);
                if (dlg.tags.size()>0) {
                    
                    if (!sb.toString().endsWith(",\n")) sb.append(",\n");
                    // The datalog name goes in unescaped, while tag names have their quotes
                    // escaped below.
                    sb.append("\""+dlg.name+"\"  : [");
                    // k counts across every tag and record of one datalog: with two tags, record 1
                    // gets 0 and 1, and the last record gets 198 and 199.
                    k=0;
                    datetime=new Date().getTime();
                    datetime-=cyklu*60*1000;

                    for (int j=1; j<=cyklu;j++) {                        
                        sb.append("{\n");
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");            
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        datetime+=1000*60;            
                        String dateString=dateFormat.format(datetime)+"Z";
                        sb.append("\t\"datetime\" : \""+dateString+"\"");            
                        
                        for (int i=0; i<dlg.tags.size(); i++) {
                            ProjectData.datalogTag tag=dlg.tags.get(i);
                            sb.append(",\n");
                            // Tags of type 5 get the counter as a JSON string, e.g. "7"; all other
                            // types get it as a number.
                            if (tag.type==5) {
                                sb.append("\t\""+tag.name.replace("\"", "\\\"")+"\" : \""+k+"\"");
                            } else {
                                sb.append("\t\""+tag.name.replace("\"", "\\\"")+"\" : "+k);
                            }                            
                            k++;
                        }
                        if (j!=cyklu) sb.append("\n}, \n");
                        else sb.append("\n}]");
                    }
                }  
                // Closes the object after the last list entry, whether or not that entry had tags.
                if (kk==project.getData().datalogs.datalogs.size()-1) sb.append("\n}\n");
            }            
        } else {
            // With no datalogs, the object closes right after the usra array.
            sb.append("\n}\n");            
        }
        return sb.toString();
    }    
    
    @Override
    public ExplorerManager getExplorerManager() {
        return mgr;
    }

    // Returns at once; the page answers later through cefQuerySaveReport, which calls
    // Bridge.saveReport.
    public void saveMe() {        
        runJavaScript("window.onSaveReport();");          
    }   

    /**
    * The page saves asynchronously: wait for Bridge.saveReport, at most five seconds.
    */
    private void saveMeAndWait() {
        saveMe();
        // Polls up to 100 times at 50 ms, which is five seconds, and returns as soon as the flag
        // clears. If the report is not modified, it returns at once; interrupts are ignored.
        for (int i=0; i<100 && isModified; i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) {  }
        }
    }

    // Copies a class-path resource into the temp folder, replacing any older copy. A missing
    // resource or a failed copy is logged, not thrown.
    private void saveFile(String res) {
        File tmp=getTempDirectory();
        File target=new File(tmp, res);
        
        final InputStream inputStream = this.getClass().getResourceAsStream(res);        
        try {
            Files.copy(inputStream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            data.printStackTrace(ex);
        }
        try { inputStream.close(); } catch (Exception e) {  }
    }

   // Copies the eight CSS and script files the page refers to; every initMe copies them again.
   public void prepareEnvironment() {                                   
        saveFile("stimulsoft.viewer.office2013.whiteblue.css");
        saveFile("stimulsoft.designer.office2013.whiteblue.css");
        saveFile("stimulsoft.viewer.office2013.verydarkgrayblue.css");
        saveFile("stimulsoft.designer.office2013.verydarkgrayblue.css");
        saveFile("stimulsoft.reports.js");
        saveFile("stimulsoft.viewer.js");
        saveFile("stimulsoft.designer.js");
        saveFile("report.css");
    }  
    
    // One folder under java.io.tmpdir shared by all instances, created if missing.
    public File getTempDirectory() {
        File outFile=new File(System.getProperty("java.io.tmpdir"), "renviMexReports");
        if (!outFile.exists()) outFile.mkdirs();        
        return outFile;
    }    
    
    // Runs the script in the browser without returning a result.
    private void runJavaScript (String s) {  
        myJCEF.executeJavaScript(s);
    }
    
    // Created in initComponents; it hosts the browser component.
    private JPanel jPanelWeb;
    
}
