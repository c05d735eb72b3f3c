package org.renvimex.datamodule.objects;

/**
 * A table opened from a view: its column widths and hidden columns (JSON).
 */
public class AttrOpenData {

    public String colsWidth;
    public String hiddenCols;
}
