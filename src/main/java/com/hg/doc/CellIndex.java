package com.hg.doc;

/**
 * A cell's place in a table: row and column from 0.
 */
public class CellIndex {
    public int row;
    public int column;

    public CellIndex() {
    }

    public CellIndex(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public boolean equals(Object o) {
        return o instanceof CellIndex && ((CellIndex) o).row == row
                && ((CellIndex) o).column == column;
    }

    public int hashCode() {
        // Equal indexes give equal hashes. For example, row 2, column 3 gives 65.
        return row * 31 + column;
    }
}
