/*
 * One datalog tag; its id becomes a column of the preview.
 */
package org.renvimex.datamodule.noobfuscate;

public class dlgTagsData {

    public String id;
}
