package com.hg.util;

import java.awt.Color;

public class Colors {

    /**
     * "#rrggbb"; null gives "".
     */
    public static String format(Color c) {
        if (c == null) {
            return "";
        }
        return "#" + Integer.toHexString((c.getRGB() & 0xffffff) | 0x1000000).substring(1);
    }

    /**
     * Reads "#rrggbb"; "" or null gives null.
     */
    public static Color parse(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        return Color.decode(s);
    }
}
