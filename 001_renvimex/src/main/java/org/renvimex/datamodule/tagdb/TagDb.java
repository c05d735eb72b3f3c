package org.renvimex.datamodule.tagdb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tag database of a project: tags ("Temp@PLC1") with their alias, and
 * aliases with their type.
 */
public class TagDb {

    public Map<String, String> tags = new LinkedHashMap<>();
    public Map<String, TagUnitNew> aliases = new LinkedHashMap<>();

    public Map<String, String> getDbTag() {
        return tags;
    }

    public Map<String, TagUnitNew> getDbAlias() {
        return aliases;
    }
}
