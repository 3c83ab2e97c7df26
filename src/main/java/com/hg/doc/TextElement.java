package com.hg.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.HashMap;

/**
 * An input field: a white box with its text and, in its lower right corner, its input type.
 */
public class TextElement extends ElementModel {
    public String defaultText = "", inputType = "text";

    public TextElement(SourceModel source) {
        super(source);
    }

    public TextElement(SourceModel source, HashMap atts) {
        super(source);
        setAttributes(atts);
    }

    /**
     * Paints from 0,0 in its own coordinates. The white fill comes first so that what super.paint
     * draws stays on top of it.
     */
    public void paint(Graphics2D g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        super.paint(g);
        g.setColor(Color.GRAY);
        // drawRect covers one pixel more than its width and height, so the border is drawn one
        // smaller to stay inside.
        g.drawRect(0, 0, width - 1, height - 1);
        g.setFont(new Font("Dialog", Font.PLAIN, 9));
        // Right-aligned 2 pixels from the right edge, with the baseline 3 pixels above the bottom.
        g.drawString(inputType, width - g.getFontMetrics().stringWidth(inputType) - 2, height - 3);
    }
}
