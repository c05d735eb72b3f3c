/*
 * Colours unselected rows alternately with the table background and a second colour; selected rows
 * keep the renderer's colours.
 */
package org.renvimex.datamodule.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * A table whose rows alternate their background.
 */
public class AlternateJTable extends JTable {

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (!isRowSelected(row)) {
            Color bg = getBackground();
            Color alt = UIManager.getColor("Table.alternateRowColor");
            // Without a look-and-feel colour, each channel is darkened by a sixteenth: white 255
            // becomes 255*15/16 = 239.
            if (alt == null) alt = new Color(bg.getRed() * 15 / 16, bg.getGreen() * 15 / 16, bg.getBlue() * 15 / 16);
            c.setBackground(row % 2 == 0 ? bg : alt);
        }
        return c;
    }
}
