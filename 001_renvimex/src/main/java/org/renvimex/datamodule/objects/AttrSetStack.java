package org.renvimex.datamodule.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * The writes of one view item: its write request id, the connection and the
 * tags written at each position.
 */
public class AttrSetStack {

    public Integer WRID;
    public int connectionID;
    public Map<Integer, AttrSetData> sets = new HashMap<>();
}
