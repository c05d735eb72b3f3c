/*
 * A JSplitPane subclass that adds no behaviour of its own.
 */
package org.renvimex.datamodule.objects;

import javax.swing.JSplitPane;

public class DividerJSplitPane extends JSplitPane {
}
