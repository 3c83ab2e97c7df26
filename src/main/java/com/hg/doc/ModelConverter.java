/*
 * Copies an element model into another source model and rescales its geometry so it keeps its size
 * across the two scales. convert copies through Serializer, then rescale walks the copy
 * recursively: frame, a table's row and column sizes, a cell's content and every child.
 */
package com.hg.doc;

import com.hg.util.HgException;

public class ModelConverter {

    /**
     * A copy of m moved into target; its units are rescaled by m.source.scale / target.scale.
     */
    public static ElementModel convert(SourceModel target, ElementModel m) {
        try {
            ElementModel copy = (ElementModel) Serializer.copy(target, m);
            // The factor comes from the original m, because the copy's source is already target;
            // e.g. source scale 2.0 and target scale 0.5 give f = 4, so left 15 becomes 60.
            rescale(copy, m.source.scale / target.scale);
            return copy;
        } catch (HgException e) {
            throw new RuntimeException(e);
        }
    }

    private static void rescale(ElementModel m, double f) {
        // Math.round takes each value to the nearest whole unit, so 2.5 becomes 3.
        m.left = (int) Math.round(m.left * f);
        m.top = (int) Math.round(m.top * f);
        m.width = (int) Math.round(m.width * f);
        m.height = (int) Math.round(m.height * f);
        if (m instanceof TableData) {
            TableData t = (TableData) m;
            t.rowSizes = rescale(t.rowSizes, f);
            t.columnSizes = rescale(t.columnSizes, f);
        }
        if (m instanceof Cell) {
            rescale(((Cell) m).getContent(), f);
        }
        for (int i = 0; i < m.children.size(); i++) {
            rescale((ElementModel) m.children.get(i), f);
        }
    }

    private static String rescale(String sizes, double f) {
        // Each comma-separated entry must parse as a number, or parseDouble throws
        // NumberFormatException; the result keeps the entry count.
        String[] s = sizes.split(",");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length; i++) {
            b.append(i > 0 ? "," : "").append(Math.round(Double.parseDouble(s[i]) * f));
        }
        return b.toString();
    }
}
