/*
 * Both clipboard forms are computed when the transferable is created, not when it is pasted, and
 * are passed to DataTransferable in the same order as their flavors.
 */
package com.hg.doc;

import com.hg.swing.DataTransferable;

import java.awt.datatransfer.DataFlavor;

/**
 * An element on the clipboard: ELEMENT_FLAVOR gives the Source XML of a source model whose layers
 * are the element's Layer children and whose elements are its other children; stringFlavor gives
 * its text (table cells tab and line separated).
 */
public class ElementTransferable extends DataTransferable {
    public static final DataFlavor ELEMENT_FLAVOR = new DataFlavor(
            "application/x-hg-element; class=java.lang.String", "element");

    public ElementTransferable(ElementModel m) {
        super(new Object[] {xmlOf(m), textOf(m)}, new DataFlavor[] {ELEMENT_FLAVOR, DataFlavor.stringFlavor});
    }

    private static String xmlOf(ElementModel m) {
        SourceModel s = new SourceModel();
        // The scale comes from the element's own source model; the element itself is not put in,
        // only its children.
        s.scale = m.source.scale;
        for (int i = 0; i < m.children.size(); i++) {
            Object child = m.children.get(i);
            (child instanceof Layer ? s.layers : s.elements).add(child);
        }
        return SourceModelXml.toXml(s);
    }

    private static String textOf(ElementModel m) {
        StringBuffer b = new StringBuffer();
        if (m instanceof TableData) {
            // The grid size is the count of comma-separated sizes: rowSizes "20,20" and
            // columnSizes "50,60,70" give 2 rows by 3 columns, cells outside it are skipped, and
            // empty slots print as nothing.
            String[][] grid = new String[((TableData) m).rowSizes.split(",").length][
                    ((TableData) m).columnSizes.split(",").length];
            for (int i = 0; i < m.children.size(); i++) {
                ElementModel c = (ElementModel) m.children.get(i);
                if (c.row < grid.length && c.column < grid[0].length) {
                    grid[c.row][c.column] = c.toString();
                }
            }
            for (int r = 0; r < grid.length; r++) {
                for (int c = 0; c < grid[r].length; c++) {
                    // Continuing the example, one cell "x" at row 1, column 2 gives "\t\t", a
                    // newline, then "\t\tx", with no newline after the last row.
                    b.append(c > 0 ? "\t" : "").append(grid[r][c] == null ? "" : grid[r][c]);
                }
                b.append(r < grid.length - 1 ? "\n" : "");
            }
        } else if (m.children.size() > 0) {
            for (int i = 0; i < m.children.size(); i++) {
                // Other containers give each child's text on its own line, recursing through
                // nested children.
                b.append(i > 0 ? "\n" : "").append(textOf((ElementModel) m.children.get(i)));
            }
        } else {
            b.append(m.toString());
        }
        return b.toString();
    }
}
