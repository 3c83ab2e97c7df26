package com.hg.util;

public class Convert {

    /**
     * A number or its text; anything else gives def.
     */
    public static int toInt(Object value, int def) {
        if (value instanceof Number) {
            // Fractions are cut off, not rounded.
            return ((Number) value).intValue();
        }
        try {
            // Null becomes "null", which fails to parse and gives def.
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
