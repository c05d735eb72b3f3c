package org.renvimex.datamodule;

import java.io.File;
import java.io.IOException;

import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;

public class Utility {

    /**
     * Delete a directory with its content
     *
     * @param path
     */
    public void deleteDir(String path) {
        try {
            FileUtils.deleteDirectory(new File(path));
        } catch (IOException ex) {
            data.printStackTrace(ex);
        }
    }

    /**
     * @return true unless the look and feel is a dark one
     */
    public boolean isLaFLight() {
        return !UIManager.getBoolean("nb.dark.theme");
    }
}
