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
        // Alpha is dropped, and bit 24 keeps six digits: 0x0000ff becomes "10000ff", then
        // "0000ff".
        return "#" + Integer.toHexString((c.getRGB() & 0xffffff) | 0x1000000).substring(1);
    }

    /**
     * Reads "#rrggbb"; "", null or what is no colour (typed in the inspector) gives null.
     */
    public static Color parse(String s) {
        try {
            // Null and "" throw here too; decode also accepts "0x", octal and decimal forms.
            return Color.decode(s);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
