package org.renvimex.datamodule.tagdb;

/**
 * An alias of the tag database.
 */
public class TagUnitNew {

    public int type;    //0 cislo, 1 retezec, 2 bool, 10 text

    /**
     * Gson fills type straight from the JSON, so any number can appear here.
     */
    public int getType() {
        return type;
    }
}
