/*
 * Embeds a Chromium browser in a Swing panel, with one runtime shared by every instance and a
 * client and browser owned by each instance. The runtime is built once, lazily, with its install
 * and cache folders under the program's home folder and GPU use switched off. The first
 * initializeCefApp call creates this instance's client and browser and adds the browser to the
 * given panel; later calls only navigate. addMessageRouter needs the client, so it must come after
 * initializeCefApp. stopBrowser undoes everything, after which initializeCefApp can start again.
 */
package org.renvimex.datamodule;

import java.awt.BorderLayout;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;

import me.friwi.jcefmaven.CefAppBuilder;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefMessageRouterHandler;

/**
 * Embedded Chromium (JCEF): one CefApp for the program, a client and a
 * browser for each MyJCEF.
 */
public class MyJCEF {

    /**
     * Shared by all instances and never disposed here; getCefApp fills it on first use.
     */
    private static CefApp cefApp = null;

    private CefClient client = null;
    private CefBrowser browser = null;
    private JPanel panel = null;
    /**
     * One router per query function name, registered on the client only once. Insertion order is
     * kept, so stopBrowser disposes routers in the order they were added.
     */
    private final Map<String, CefMessageRouter> routers = new LinkedHashMap<>();
    /**
     * The handler currently attached to each router, keyed like routers, so a replacement can
     * detach its predecessor.
     */
    private final Map<String, CefMessageRouterHandler> handlers = new HashMap<>();

    /**
     * Synchronized so that two instances starting at once cannot build two runtimes. If build
     * throws, cefApp stays null and the next call tries again.
     */
    private static synchronized CefApp getCefApp() throws Exception {
        if (cefApp == null) {
            CefAppBuilder builder = new CefAppBuilder();
            builder.setInstallDir(new File(data.getHomeDir(), "jcef"));
            builder.getCefSettings().windowless_rendering_enabled = false;
            builder.getCefSettings().root_cache_path = new File(data.getHomeDir(), "jcef-cache").getAbsolutePath();
            builder.addJcefArgs("--disable-gpu");
            cefApp = builder.build();
        }
        return cefApp;
    }

    /**
     * Show the url in the panel; a second call loads it into the same browser.
     */
    public void initializeCefApp(JPanel panel, String url) {
        // Once a browser exists, the panel argument is ignored and only the URL changes.
        if (browser != null) {
            browser.loadURL(url);
            return;
        }
        try {
            client = getCefApp().createClient();
            client.addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
            });
            // The two false flags ask for a browser that is neither offscreen-rendered nor
            // transparent, which matches the windowed settings above.
            browser = client.createBrowser(url, false, false);
            this.panel = panel;
            panel.add(browser.getUIComponent(), BorderLayout.CENTER);
        } catch (Exception ex) {
            // Any startup failure reaches the caller unchecked, with the cause attached.
            throw new IllegalStateException("the embedded browser does not start", ex);
        }
    }

    public CefClient getClient() {
        return client;
    }

    /**
     * The page gets the function query(...) and cancel(...); a router stays
     * with its page until stopBrowser, only its handler is replaced.
     */
    public void addMessageRouter(String query, String cancel, CefMessageRouterHandler handler) {
        // On a repeat call with the same query name, the existing router is reused rather than
        // registered a second time.
        CefMessageRouter router = routers.get(query);
        if (router == null) {
            router = CefMessageRouter.create(new CefMessageRouter.CefMessageRouterConfig(query, cancel));
            client.addMessageRouter(router);
            routers.put(query, router);
        }
        // put returns the previous handler for this name, which is then detached, so each router
        // holds exactly one handler from this class.
        CefMessageRouterHandler old = handlers.put(query, handler);
        if (old != null) router.removeHandler(old);
        // The true flag asks the router to put this handler first.
        router.addHandler(handler, true);
    }

    public void removeMessageRouters() {
        // Only the handlers are detached. The routers stay registered on the client, so a later
        // addMessageRouter with the same name reattaches to the same router.
        for (Map.Entry<String, CefMessageRouterHandler> mEntry : handlers.entrySet()) {
            routers.get(mEntry.getKey()).removeHandler(mEntry.getValue());
        }
        handlers.clear();
    }

    public void loadURL(String url) {
        if (browser != null) browser.loadURL(url);
    }

    public void executeJavaScript(String code) {
        if (browser != null) browser.executeJavaScript(code, browser.getURL(), 0);
    }

    public void revalidate() {
        if (panel != null) panel.revalidate();
    }

    public void repaint() {
        if (panel != null) panel.repaint();
    }

    public void stopBrowser() {
        // Returns early before the first start and after a previous stop, so repeated calls do
        // nothing.
        if (client == null) return;
        for (CefMessageRouter router : routers.values()) {
            client.removeMessageRouter(router);
            router.dispose();
        }
        routers.clear();
        handlers.clear();
        // The browser component leaves the panel before the browser is closed.
        if (panel != null) panel.remove(browser.getUIComponent());
        // The true flag forces the close, without waiting for the page to agree.
        browser.close(true);
        client.dispose();
        // Clearing both lets initializeCefApp create a fresh client and browser. The shared
        // runtime stays alive.
        client = null;
        browser = null;
    }
}
