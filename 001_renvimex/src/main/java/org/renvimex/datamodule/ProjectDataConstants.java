/*
 * Holds one shared colour, a light grey of 200 per channel.
 */
package org.renvimex.datamodule;

import java.awt.Color;

public class ProjectDataConstants {

    public static final Color tableGridColor = new Color(200, 200, 200);
}
