package com.hg.swing;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A sunken label for status text, such as the pointer position.
 */
public class StatusLabel extends JLabel {

    public StatusLabel() {
        // A space rather than "" keeps the label at text height before any status is set.
        super(" ");
        setBorder(BorderFactory.createLoweredBevelBorder());
    }
}
