/*
 * Prepares a browser preview. prepare gathers what the task needs into an ordered page map and
 * writes it into preview.js in the www data folder as a window.renvimexPreview assignment; for a
 * recipe it also writes that recipe as JSON. For a view it builds the read and write setup of the
 * view's tags as well: a tags string, one read request per connection used, the connections and
 * the write stacks. These are all packed behind DONE into the returned string. Column settings
 * stored as JSON text are parsed by json, so they embed as objects, not strings.
 */
package org.renvimex.project;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.renvimex.datamodule.ProjectData;
import org.renvimex.datamodule.data;
import org.renvimex.datamodule.noobfuscate.datalogView;
import org.renvimex.datamodule.noobfuscate.dlgTagsData;
import org.renvimex.datamodule.objects.AttrSetData;
import org.renvimex.datamodule.objects.AttrSetStack;
import org.renvimex.datamodule.project.Project;

/**
 * Writes the www data of a preview task (data/preview.js for index.html, the
 * .rcp of a recipe) and makes the answer to PrepareProjectJDialog.
 */
public class wwwData {

    /**
     * The returned string starts with this marker, so a completed preparation can be recognised by
     * it.
     */
    public static final String DONE = "renvimexPrepareProjectWwwDataDone#";
    private static final Gson gson = new Gson();

    /**
     * @param task - view, alarms, dlgview, usra or recipe
     * @param id - the name of the view, datalog view or recipe
     * @return the property to fire on the prepare dialog
     */
    public static String prepare(Project project, String task, String id) throws IOException {
        ProjectData pd = project.getData();
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("task", task);
        page.put("name", id);

        // tags and trqs stay empty for every task but view, so those sections of the return value
        // are then empty.
        String tags = "";
        String trqs = "";
        Map<String, String> spojeniMap = new LinkedHashMap<>();
        List<String> listconn = new ArrayList<>();
        List<AttrSetStack> allSets = new ArrayList<>();

        switch (task) {
            case "view":
                for (ProjectData.connection conn : pd.connections) {
                    spojeniMap.put(conn.key, conn.name + ";" + conn.prefix);
                    listconn.add(conn.name);
                }
                ProjectData.view view = null;
                for (ProjectData.view v : pd.views) {
                    // There is no break, so among views sharing a name the last one wins; no match
                    // leaves view null and the item loop empty.
                    if (v.name.equals(id)) view = v;
                }
                List<Map<String, Object>> items = new ArrayList<>();
                // one read request for each connection: its tags in order
                Map<Integer, List<String>> rqTags = new LinkedHashMap<>();
                for (ProjectData.viewItem item : view != null ? view.items : new ArrayList<ProjectData.viewItem>()) {
                    // Splits at the last '@': "Temp@PLC1" gives tag "Temp" and key "PLC1". Every
                    // item tag must therefore contain '@'.
                    String tag = item.tag.substring(0, item.tag.lastIndexOf('@'));
                    String key = item.tag.substring(item.tag.lastIndexOf('@') + 1);
                    int connIndex = 0;
                    while (connIndex < pd.connections.size() && !pd.connections.get(connIndex).key.equals(key)) connIndex++;
                    // An item whose key matches no connection is left out of every output,
                    // including the tags string.
                    if (connIndex >= pd.connections.size()) continue;
                    // With prefix "A_" and type "int" this gives "A_Temp~int"; an equal string is
                    // listed only once per request.
                    String prefixed = pd.connections.get(connIndex).prefix + tag + "~" + item.type;

                    // Entries are joined by "#;;#" and fields by "#;#", e.g.
                    // "Temp@PLC1#;#int#;#1".
                    if (!tags.isEmpty()) tags += "#;;#";
                    tags += item.tag + "#;#" + item.type + "#;#1";

                    List<String> rqList = rqTags.computeIfAbsent(connIndex, k -> new ArrayList<>());
                    if (!rqList.contains(prefixed)) rqList.add(prefixed);

                    Map<String, Object> it = new LinkedHashMap<>();
                    String alias = pd.db.getDbTag().get(item.tag);
                    it.put("label", alias != null && !alias.isEmpty() ? alias : item.tag);
                    it.put("type", item.type);
                    // rq is the 1-based position of this connection among the connections in
                    // first-seen order, which is the request number assigned below. Items on PLC2
                    // and then PLC1 give PLC2 rq 1 and PLC1 rq 2.
                    it.put("rq", new ArrayList<>(rqTags.keySet()).indexOf(connIndex) + 1);
                    // index is the tag's slot inside its request, so a repeated tag reuses the
                    // first slot.
                    it.put("index", rqList.indexOf(prefixed));
                    if (item.write) {
                        AttrSetStack ass = new AttrSetStack();
                        // Write ids count from 1 in item order; each writable item gets its own
                        // stack with one tag at position 0.
                        ass.WRID = allSets.size() + 1;
                        ass.connectionID = connIndex;
                        AttrSetData asd = new AttrSetData();
                        asd.tag = pd.connections.get(connIndex).prefix + tag;
                        ass.sets.put(0, asd);
                        allSets.add(ass);
                        it.put("wrid", ass.WRID);
                        it.put("pos", 0);
                    }
                    items.add(it);
                }
                int rq = 1;
                for (Map.Entry<Integer, List<String>> mEntry : rqTags.entrySet()) {
                    if (!trqs.isEmpty()) trqs += "#;;#";
                    // Each request reads as number'connection index'1000'tags, e.g.
                    // "1'0'1000'A_Temp~int;A_Level~real".
                    trqs += rq++ + "'" + mEntry.getKey() + "'1000'" + String.join(";", mEntry.getValue());
                }
                page.put("width", view != null ? view.width : 0);
                page.put("height", view != null ? view.height : 0);
                page.put("items", items);
                break;
            case "alarms":
                page.put("alarms", pd.alarmyCAS.alarms);
                // Any id other than "Online" selects the history column settings.
                boolean online = id.equals("Online");
                page.put("colsWidth", json(online ? pd.settings.colsWidthOnline : pd.settings.colsWidthHistory));
                page.put("hiddenCols", json(online ? pd.settings.hiddenColsOnline : pd.settings.hiddenColsHistory));
                break;
            case "dlgview":
                // An unknown datalog view name leaves the page with only task and name.
                int index = pd.datalogViewsIndex(id);
                if (index >= 0) {
                    datalogView dv = pd.datalogViews.get(index);
                    List<String> columns = new ArrayList<>();
                    for (dlgTagsData tag : dv.dlgTags) columns.add(tag.id);
                    page.put("columns", columns);
                    page.put("textScale", dv.textScale);
                    page.put("colsWidth", json(dv.colsWidth));
                    page.put("hiddenCols", json(dv.hiddenCols));
                }
                break;
            case "usra":
                page.put("colsWidth", json(pd.settings.colsWidthUserAction));
                page.put("hiddenCols", json(pd.settings.hiddenColsUserAction));
                break;
            case "recipe":
                for (ProjectData.recipe r : pd.recipes) {
                    if (r.name.equals(id)) {
                        // The .rcp goes into the last folder of ProjectData.subDir under the www
                        // data folder. Recipes with duplicate names rewrite it once per match, so
                        // the last one wins, and its colsWidth wins too.
                        File rcp = new File(data.getWWWDataDir(), ProjectData.subDir[ProjectData.subDir.length - 1] + File.separator + r.name + ".rcp");
                        FileUtils.writeStringToFile(rcp, gson.toJson(r), "UTF-8");
                        page.put("colsWidth", json(r.colsWidth));
                    }
                }
                break;
        }

        // Written for every task, replacing the previous preview.
        FileUtils.writeStringToFile(new File(data.getWWWDataDir(), "preview.js"), "window.renvimexPreview = " + gson.toJson(page) + ";\n", "UTF-8");

        // Sections are separated by "##;;##", and the third section joins the connection map and
        // the name list with "#;#".
        return DONE + tags + "##;;##" + trqs + "##;;##" + gson.toJson(spojeniMap) + "#;#" + gson.toJson(listconn) + "##;;##" + gson.toJson(allSets);
    }

    private static Object json(String text) {
        // Null or empty text becomes null, which Gson's default writer leaves out of the page.
        // Text that is not valid JSON makes parseString throw a JsonParseException.
        return text == null || text.isEmpty() ? null : JsonParser.parseString(text);
    }
}
