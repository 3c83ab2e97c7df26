/*
 * Describes a rectangular block of table cells by its top-left row and column plus row and column
 * counts. The bounds are half-open: a range at 1,1 with 2 rows and 3 columns holds rows 1–2 and
 * columns 1–3.
 */
package com.hg.doc;

/**
 * A block of cells: its top left cell and its size in rows and columns.
 */
public class CellRange {
    public int row;
    public int column;
    public int rowCount;
    public int columnCount;

    public CellRange(int row, int column, int rowCount, int columnCount) {
        this.row = row;
        this.column = column;
        this.rowCount = rowCount;
        this.columnCount = columnCount;
    }

    /**
     * A count of zero or less makes the range contain nothing.
     */
    public boolean contains(int row, int column) {
        return row >= this.row && row < this.row + rowCount && column >= this.column
                && column < this.column + columnCount;
    }

    public boolean containsIndex(CellIndex index) {
        return contains(index.row, index.column);
    }

    public Object clone() {
        return new CellRange(row, column, rowCount, columnCount);
    }
}
