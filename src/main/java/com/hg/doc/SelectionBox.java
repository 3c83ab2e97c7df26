package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * The dashed box (or guide line, when one side is 0) an element shows while the mouse moves it
 * or drags one of its borders (filled: shaded inside); bounds are in the owner's pixels.
 */
public class SelectionBox {
    private boolean filled;
    private boolean active;
    private Rectangle bounds = new Rectangle();

    public SelectionBox(BaseElement owner, boolean filled) {
        this.filled = filled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setBounds(int x, int y, int width, int height) {
        bounds.setBounds(x, y, width, height);
    }

    /**
     * Returns a copy, so changing it does not move the box.
     */
    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    /**
     * Draws only while active, on a copy of g so the color and stroke do not leak; a box with zero
     * width draws as a line.
     */
    public void paintBox(Graphics g) {
        if (active) {
            Graphics2D g2 = (Graphics2D) g.create();
            if (filled) {
                // An alpha of 40 out of 255 gives a light, see-through shade.
                g2.setColor(new Color(0, 0, 255, 40));
                g2.fill(bounds);
            }
            g2.setColor(Color.BLUE);
            // The dash is 3 pixels on, 3 off.
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
                    new float[] {3, 3}, 0));
            g2.draw(bounds);
            g2.dispose();
        }
    }
}
