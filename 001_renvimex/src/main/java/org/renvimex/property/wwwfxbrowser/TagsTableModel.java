/*
 * Swing table model that shows one row per tag entry, with the tag name, its alias and an editable
 * preview value. Preview values are read once in the constructor from the project's preview map
 * under obrName. Every edit of the value column writes all rows back under that key, replacing the
 * earlier map.
 */
package org.renvimex.property.wwwfxbrowser;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import org.renvimex.datamodule.project.Project;
import org.renvimex.datamodule.tagdb.TagUnitNew;

public class TagsTableModel extends AbstractTableModel {
    

    private final ResourceBundle bundle = ResourceBundle.getBundle("org/renvimex/property/wwwfxbrowser/Bundle");
    private final Project project;
    private final String[] tags;
    private final String obrName;
    public String[] values = null;
    private final String[] colName = new String[]{bundle.getString("TAG"), bundle.getString("ALIAS"), bundle.getString("VALUE")};


    public TagsTableModel(Project project, String[] tags, String obrName) {
        this.project = project;
        this.tags = tags;
        this.obrName = obrName;
        Map<String, String> map = null;
        try{
            // If this lookup fails, map stays null and every map.get below throws, so each row's
            // value falls back to "0".
            map = (Map<String, String>)project.getData().previewValuesMap.get(obrName);
        } catch (Exception ex) {}
        values = new String[tags.length];   
        for (int i=0; i<tags.length; i++){
            String value = null;
            try{
                // Column 0 reads only tags, so it can be called before values has been filled.
                value = map.get(getValueAt(i,0));
            }  catch (Exception ex)         {   }              
            values[i] = value != null ? value : "0"; 
        }
    }
    
    @Override
    public int getRowCount() {
        return tags.length;
    }


    @Override
    public int getColumnCount() {
        return colName.length;
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the value column (index 2) is editable.
        return columnIndex >= 2;
    }
    
    @Override
    public String getColumnName(int column) {
        if (column < colName.length) return colName[column];
        else return "";
    }    
    
    @Override
    public Class getColumnClass(int columnIndex){
        return String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Entries are fields joined by "#;#", and at least three fields are needed: "T1#;#a#;#b"
        // gives "T1" in column 0, while fewer fields give null in every column.
        String[] pars = tags[rowIndex].split("#;#");
        if (pars != null && pars.length >= 3){
            switch(columnIndex) {
                case 0:
                    return pars[0];
                case 1:
                    String alias = project.getData().db.getDbTag().get(pars[0]);
                    // A missing or empty alias falls back to the tag name.
                    return alias != null && !alias.isEmpty() ? alias : pars[0];
                case 2:
                    return values[rowIndex];
            }
        }
        return null;
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Object oldValue = getValueAt(rowIndex, columnIndex);
        // This is a reference comparison, so an equal but distinct string still goes through.
        if (oldValue != aValue) {
            switch(columnIndex) {
                    case 2:
                        try{
                            String value;
                            String alias = project.getData().db.getDbTag().get(getValueAt(rowIndex, 0));
                            TagUnitNew tun = project.getData().db.getDbAlias().get(alias);
                            // For types other than 1, the value is cleaned and kept only if it
                            // forms a number: "1,5 V" becomes "1.5" and is kept, while "abc"
                            // cleans to "" and stays "abc". If the lookup fails, the raw value is
                            // stored.
                            if (tun.getType() != 1){    //keep the cleaned value only if it forms a valid number
                                value = (String)aValue;
                                value = value.replace(",", ".").replaceAll("[^0-9\\.\\+\\-]", "");
                                if (value.matches("^\\-?[0-9]+(\\.[0-9]+)?$")) aValue = value;
                            }
                        } catch(Exception ex){}
                        values[rowIndex] = (String)aValue;
                        saveValues();
                        break;
            }            
        }
    }
    
    private void saveValues(){
        try{
            Map<String, String> map = new HashMap<String, String>();
            for (int i=0; i<getRowCount(); i++) {
                String tag = (String)getValueAt(i,0);
                String value = (String)getValueAt(i,2);
                // When two rows share a tag name, the later row's value overwrites the earlier
                // one.
                map.put(tag, value);
            }
            project.getData().previewValuesMap.put(obrName, map);
        } catch (Exception ex){}
    }
    
}
