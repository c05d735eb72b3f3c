/*
 * Hooks the module lifecycle. On start, restored asks loader to create each pack in turn, always
 * passing false, and then runs the nbproject script preparation. On shutdown, close tells loader
 * to stop.
 */
package org.renvimex.files;

import org.jdesktop.swingx.util.OS;
import org.openide.modules.ModuleInstall;

/**
 * Installs the packs into the RenVIMEX home at start.
 */
public class Installer extends ModuleInstall {

    @Override
    public void restored() {
        loader.createFonts(false);
        loader.createEffects(false);
        loader.createOpc(false);
        loader.createBinary(false);
        // Only one script-debug pack is created, chosen by the running OS; an OS that is neither
        // Windows nor macOS gets the Linux one.
        if (OS.isWindows()) {
            loader.createScriptDebugWin(false);
        } else if (OS.isMacOSX()) {
            loader.createScriptDebugMac(false);
        } else {
            loader.createScriptDebugLinux(false);
        }
        loader.createNodeSources(false);
        loader.createNodeModules(false);
        loader.createOnvif(false);
        loader.createSounds(false);
        loader.createAlmType(false);
        loader.createComponents(false);
        loader.createWWW(false);
        loader.createWWWAMIT(false);
        loader.createHTML(false);
        loader.createPythonScript(false);
        loader.createJsdoc(false);
        loader.createNbprojectScriptPrepare();
    }

    @Override
    public void close() {
        loader.stopRunning();
    }
}
