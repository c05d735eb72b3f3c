package org.renvimex.datamodule.objects;

public class AttrSetData {

    public String tag;  //prefix spojeni + tag
}
