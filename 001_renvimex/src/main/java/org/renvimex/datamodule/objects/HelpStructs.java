/*
 * Keeps the view-script help as plain data: each CategoryData holds a category name, its tooltip
 * and a list of FunctData that starts empty, and each FunctData carries the text fields of one
 * function, all set through its constructor. Both classes are Serializable with a fixed
 * serialVersionUID of 1, so their serialized form does not rely on a computed version id.
 */
package org.renvimex.datamodule.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The help of the view script: categories of documented functions.
 */
public class HelpStructs {

    public static class CategoryData implements Serializable {

        private static final long serialVersionUID = 1L;
        public String category;
        public String toolTip;
        public List<FunctData> funct = new ArrayList<>();
    }

    public static class FunctData implements Serializable {

        private static final long serialVersionUID = 1L;
        public String name;
        public String example;
        public String description;
        public String params;
        public String returns;

        public FunctData(String name, String example, String description, String params, String returns) {
            this.name = name;
            this.example = example;
            this.description = description;
            this.params = params;
            this.returns = returns;
        }
    }
}
