/*
 * Hands out placeholder icons, drawing each on its first request and caching it by name.
 */
package com.hg.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * The designer's icons: blank 16x16 placeholders made in code, one a name.
 */
public class Resource {
    /**
     * Shared by all callers and never cleared, so each name keeps one icon instance.
     */
    private static HashMap icons = new HashMap();

    public static ImageIcon getIcon(String name) {
        ImageIcon icon = (ImageIcon) icons.get(name);
        if (icon == null) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            g.setColor(Color.GRAY);
            // A width and height of 15 outline the whole 16-pixel image, since drawRect covers one
            // pixel more on each axis.
            g.drawRect(0, 0, 15, 15);
            g.dispose();
            icon = new ImageIcon(image, name);
            icons.put(name, icon);
        }
        return icon;
    }
}
