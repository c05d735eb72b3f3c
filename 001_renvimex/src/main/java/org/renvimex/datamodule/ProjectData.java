/*
 * Loads a project folder into one object. project.json is parsed by Gson straight onto the public
 * fields. settings.json and recipes.json are each optional and fill the transient fields, which
 * that first parse skips. Empty files, or files holding JSON null, leave the defaults in place.
 * writeSettings and writeRecipes each rewrite only their own file as pretty-printed UTF-8;
 * project.json is only ever read. The nested static classes are the JSON shapes, and their field
 * names are the JSON keys.
 */
package org.renvimex.datamodule;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.renvimex.datamodule.noobfuscate.datalogView;
import org.renvimex.datamodule.tagdb.TagDb;

/**
 * The data of a project folder: project.json, settings.json and recipes.json
 * mapped by Gson onto the fields.
 */
public class ProjectData {

    /**
     * Boolean.getBoolean is true only when the system property renvimex.debug equals "true",
     * ignoring case.
     */
    public static boolean DEBUG = Boolean.getBoolean("renvimex.debug");
    public static boolean IsNodeDirMac = true;
    public static String NodeDirMac = "node-darwin-x64";
    public static String NodeDirLinux64 = "node-linux-x64";
    //podadresare www/data, posledni jsou receptury
    public static String[] subDir = {"recipes"};

    /**
     * A single Gson instance serves every read and write. Pretty printing makes the written files
     * indented.
     */
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Gson builds this class through its no-argument constructor. A key that is absent from
     * project.json therefore keeps this empty default, while an explicit null replaces it.
     */
    public List<connection> connections = new ArrayList<>();
    public TagDb db = new TagDb();
    public List<view> views = new ArrayList<>();
    public alarmList alarmyCAS = new alarmList();
    public datalogList datalogs = new datalogList();
    public List<datalogView> datalogViews = new ArrayList<>();
    public Map<String, String> translations = new LinkedHashMap<>();
    public Map<String, String> translationsDefault = new LinkedHashMap<>();

    /**
     * Gson skips transient fields, so this field and the next three are never read from
     * project.json; read fills them from their own files instead.
     */
    public transient settingsData settings = new settingsData();
    public transient List<recipe> recipes = new ArrayList<>();
    public transient Map<String, Object> previewValuesMap = new HashMap<>();
    /**
     * Set only by read; write resolves its target files against this folder.
     */
    private transient File dir;

    public static ProjectData read(File dir) throws IOException {
        // A missing project.json makes readFileToString throw an IOException, so the folder is not
        // a project. An empty file makes fromJson return null, which is replaced by a fresh empty
        // instance.
        ProjectData pd = gson.fromJson(FileUtils.readFileToString(new File(dir, "project.json"), "UTF-8"), ProjectData.class);
        if (pd == null) pd = new ProjectData();
        pd.dir = dir;
        File f = new File(dir, "settings.json");
        if (f.exists()) {
            settingsData s = gson.fromJson(FileUtils.readFileToString(f, "UTF-8"), settingsData.class);
            if (s != null) pd.settings = s;
        }
        f = new File(dir, "recipes.json");
        if (f.exists()) {
            recipeList r = gson.fromJson(FileUtils.readFileToString(f, "UTF-8"), recipeList.class);
            // With a file holding {}, r.recipes keeps its empty default. With "recipes": null, the
            // recipes already on pd are kept.
            if (r != null && r.recipes != null) pd.recipes = r.recipes;
        }
        return pd;
    }

    /**
     * A linear scan that returns the first view with an equal name, or -1 when there is none.
     */
    public int datalogViewsIndex(String name) {
        for (int i = 0; i < datalogViews.size(); i++) {
            if (datalogViews.get(i).name.equals(name)) return i;
        }
        return -1;
    }

    public void writeSettings() {
        write("settings.json", settings);
    }

    public void writeRecipes() {
        // The list is wrapped so that the file has the {"recipes": [...]} shape that read expects.
        recipeList r = new recipeList();
        r.recipes = recipes;
        write("recipes.json", r);
    }

    private void write(String file, Object obj) {
        try {
            // Replaces the whole file each time, in UTF-8.
            FileUtils.writeStringToFile(new File(dir, file), gson.toJson(obj), "UTF-8");
        } catch (IOException ex) {
            // Rethrown unchecked, so callers such as writeSettings declare no IOException.
            throw new UncheckedIOException(ex);
        }
    }

    public static class connection {
        public String key;
        public String name;
        public String prefix = "";
    }

    public static class view {
        public String name;
        public int width;
        public int height;
        public List<viewItem> items = new ArrayList<>();
    }

    public static class viewItem {
        public String tag;
        public int type;
        public boolean write;
    }

    public static class alarmList {
        public List<alarm> alarms = new ArrayList<>();
    }

    public static class alarm {
        public int id;
        public int severity;
        public String message = "";
    }

    public static class datalogList {
        public List<datalog> datalogs = new ArrayList<>();
    }

    public static class datalog {
        public String name;
        public List<datalogTag> tags = new ArrayList<>();
    }

    public static class datalogTag {
        public String name;
        public int type;
    }

    public static class settingsData {
        public String colsWidthOnline;
        public String hiddenColsOnline;
        public hiddenColumnsData disabledColumnsOnline;
        public String colsWidthHistory;
        public String hiddenColsHistory;
        public hiddenColumnsData disabledColumnsHistory;
        public String colsWidthUserAction;
        public String hiddenColsUserAction;
    }

    /**
     * The alarm table columns hidden by the user; alarm column ids are these
     * field names.
     */
    public static class hiddenColumnsData {
        public boolean online;
        /**
         * One flag for each alarm column id; true means the column is hidden.
         */
        public boolean mypos, msg, stat, sv, area, dev, atm, dtm, acktm, v, av, dv, link, acktxt, ackv, user;

        public hiddenColumnsData(boolean online) {
            this.online = online;
        }
    }

    /**
     * Exists only as the top-level object of recipes.json.
     */
    private static class recipeList {
        public List<recipe> recipes = new ArrayList<>();
    }

    public static class recipe {
        public String name;
        public String colsWidth;
        public List<String> columns = new ArrayList<>();
        /**
         * Rows of the recipe, each row a list of cell strings.
         */
        public List<List<String>> items = new ArrayList<>();
    }
}
