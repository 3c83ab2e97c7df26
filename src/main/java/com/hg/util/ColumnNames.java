package com.hg.util;

public class ColumnNames {

    /**
     * Spreadsheet column name: 0 is "A", 25 "Z", 26 "AA".
     */
    public static String letter(int column) {
        String s = "";
        // Bijective base 26: column 27 gives n = 28, "B", then n = 1, "A", so "AB"; negative
        // columns give "".
        for (int n = column + 1; n > 0; n = (n - 1) / 26) {
            s = (char) ('A' + (n - 1) % 26) + s;
        }
        return s;
    }
}
