package org.renvimex.datamodule.project;

import java.io.File;
import java.io.IOException;

import org.renvimex.datamodule.ProjectData;

/**
 * A RenVIMEX project: its folder and the data read from it.
 */
public class Project {

    private final File dir;
    private final ProjectData data;

    public Project(File dir) throws IOException {
        this.dir = dir;
        this.data = ProjectData.read(dir);
    }

    public String getName() {
        return dir.getName();
    }

    public File getDir() {
        return dir;
    }

    public ProjectData getData() {
        return data;
    }
}
