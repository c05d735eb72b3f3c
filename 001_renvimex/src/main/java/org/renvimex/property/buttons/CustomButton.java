package org.renvimex.property.buttons;

import javax.swing.JButton;

/**
 * A tool button named after its icon.
 */
public class CustomButton extends JButton {

    public CustomButton(String name) {
        setName(name);
    }
}
