package com.hg.doc;

import com.hg.util.Convert;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.HashSet;

public class TableData extends ElementModel {
    /** Comma separated sizes in units: one entry a row or column. */
    public String rowSizes = "20", columnSizes = "60";
    public boolean inputMode;
    public Object layoutCache;

    public TableData(SourceModel source) {
        super(source);
    }

    /**
     * setAttributes runs after this class's field initializers, so rowSizes and columnSizes from
     * atts are not reset to "20" and "60".
     */
    public TableData(SourceModel source, HashMap atts) {
        super(source);
        setAttributes(atts);
    }

    /**
     * Every child becomes a Cell (other models are wrapped in place) with an id of its own.
     */
    public void normalize() {
        // Ids seen so far: the first cell with an id keeps it, and later duplicates get
        // Cell.nextId() until one is unused.
        HashSet ids = new HashSet();
        for (int i = 0; i < children.size(); i++) {
            ElementModel m = (ElementModel) children.get(i);
            Cell cell;
            if (m instanceof Cell) {
                cell = (Cell) m;
            } else {
                cell = new Cell(m);
                // The wrapper takes the wrapped model's row and column, so its place in the grid
                // stays the same.
                cell.row = m.row;
                cell.column = m.column;
            }
            while (!ids.add(cell.id)) {
                cell.id = Cell.nextId();
            }
            cell.owner = this;
            children.set(i, cell);
        }
    }

    /**
     * Splits the table's size evenly (20 by 60 units a cell when it has none).
     */
    public void setGridSize(int rows, int cols) {
        // Integer division drops the remainder: a height of 100 in 3 rows gives 33 per row and a
        // new height of 99.
        int h = height > 0 ? height / rows : 20;
        int w = width > 0 ? width / cols : 60;
        rowSizes = repeat(h, rows);
        columnSizes = repeat(w, cols);
        height = h * rows;
        width = w * cols;
        normalize();
    }

    private static String repeat(int size, int count) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < count; i++) {
            s.append(i > 0 ? "," : "").append(size);
        }
        return s.toString();
    }

    public void invalidate() {
        super.invalidate();
        // The cached layout is dropped whenever the table is invalidated.
        layoutCache = null;
    }

    /**
     * Lays the cells out by the sizes, then paints as any element.
     */
    public void paint(Graphics2D g) {
        // normalize comes first because the loop below casts every child to Cell.
        normalize();
        int[] rows = offsets(rowSizes);
        int[] cols = offsets(columnSizes);
        for (int i = 0; i < children.size(); i++) {
            Cell c = (Cell) children.get(i);
            // Spans are cut at the last row and column: with 3 rows, a cell at row 2 spanning 2
            // ends at offset 3; a cell outside the grid keeps its old frame.
            int r2 = Math.min(c.row + c.rowSpan, rows.length - 1);
            int c2 = Math.min(c.column + c.colSpan, cols.length - 1);
            if (c.row < r2 && c.column < c2) {
                c.setFrame(cols[c.column], rows[c.row], cols[c2] - cols[c.column], rows[r2] - rows[c.row]);
            }
        }
        super.paint(g);
    }

    /**
     * Running sums with a leading 0: "20,30" gives [0, 20, 50]; each entry goes through
     * Convert.toInt with 0 as the default.
     */
    private static int[] offsets(String sizes) {
        String[] s = sizes.split(",");
        int[] o = new int[s.length + 1];
        for (int i = 0; i < s.length; i++) {
            o[i + 1] = o[i] + Convert.toInt(s[i], 0);
        }
        return o;
    }
}
