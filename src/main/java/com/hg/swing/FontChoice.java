package com.hg.swing;

import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;

/**
 * The font families of the system; the chosen one at 12 points, plain.
 */
public class FontChoice extends JComboBox {

    public FontChoice() {
        super(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        // If no family named Dialog is listed, the first family stays selected.
        setSelectedItem("Dialog");
    }

    public Font getFontSettings() {
        return new Font((String) getSelectedItem(), Font.PLAIN, 12);
    }
}
