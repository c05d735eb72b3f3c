/*
 * Wraps JOptionPane.showConfirmDialog in an instance method and returns the option constant the
 * user picked, such as YES_OPTION or CLOSED_OPTION.
 */
package org.renvimex.property.buttons;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class OptionPaneDialogs {

    public int ConfirmDialog(Component parent, Object message, String title, int optionType, int messageType, Icon icon) {
        return JOptionPane.showConfirmDialog(parent, message, title, optionType, messageType, icon);
    }
}
