package org.renvimex.datamodule.noobfuscate;

import java.util.ArrayList;
import java.util.List;

/**
 * A datalog view: the datalog tags it shows and its table layout.
 */
public class datalogView {

    public String name;
    public String colsWidth;
    public String hiddenCols;
    public double textScale = 1;
    public List<dlgTagsData> dlgTags = new ArrayList<>();
}
