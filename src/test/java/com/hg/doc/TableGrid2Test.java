/*
 * Tests the editing operations of TableGrid2 on a sparse table built from TableData cells. The
 * operations covered are span lookups, merge and split, inserting and deleting rows and columns,
 * cell properties, rebuilding the TableData and copying to the clipboard. Each operation acts on
 * the range given by the last setSelectionRange call, so every step first sets the selection it
 * needs.
 */
package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Toolkit;

import org.junit.Test;

public class TableGrid2Test {

    /** A grid of 3 columns and texts "rc" whose first cell spans two columns. */
    static TableGrid2 grid(DocContext context, int rows) {
        TableData t = new TableData(context.getDocument());
        // The grid is sized before any cells are added: rows by 3 columns.
        t.setGridSize(rows, 3);
        // Index i fills row i / 3 and column i % 3; for example i = 4 gives row 1, column 1 and
        // the text "11".
        for (int i = 0; i < rows * 3; i++) {
            Cell c = new Cell(t.source);
            c.row = i / 3;
            c.column = i % 3;
            ElementModel.setText(c, "" + c.row + c.column);
            t.children.add(c);
        }
        ((Cell) t.children.get(0)).colSpan = 2;
        // The "01" cell is still among the children, yet with column span 2 on "00" the test
        // expects the grid to report (0, 1) as covered and return no cell there.
        return new TableGrid2(context, t);
    }

    @Test
    public void operationsOfTheSparseTable() throws Exception {
        DocContext context = new DocContext();
        TableGrid2 g = grid(context, 3);
        assertNull(g.getCell(0, 1));
        assertTrue(g.isCoveredBySpan(0, 1));

        // The range covers rows 1 to 2 and columns 0 to 1. After the merge only "10" is left at
        // its top left, so (2, 1) holds no cell.
        g.setSelectionRange(TableGrid2.MODE_CELL, new CellRange(1, 0, 2, 2));
        g.mergeSelection();
        assertNull(g.getCell(2, 1));
        assertEquals("10", g.getCell(1, 0).toString());
        // Toggling the merged selection splits it again, so (2, 1) is no longer covered.
        g.toggleMerge();
        assertFalse(g.isCoveredBySpan(2, 1));

        g.setSelectionRange(TableGrid2.MODE_CELL, new CellRange(0, 0, 1, 1));
        // The inserted row comes above row 0, which moves "00" down to row 1.
        g.insertRows();
        assertEquals("00", g.getCell(1, 0).toString());
        g.setCellProperty("fillColor", java.awt.Color.RED);
        // The colour is stored as a lowercase hex string.
        assertEquals("#ff0000", g.getCell(0, 0).getAttribute("fillColor"));

        TableData t = g.buildTable();
        assertEquals("24,20,20,20", t.rowSizes);
        assertEquals("60,60,60", t.columnSizes);
        // Only the cells the sparse grid still holds are written, not rows times columns.
        assertEquals(7, t.children.size());

        g.setSelectionRange(TableGrid2.MODE_CELL, new CellRange(2, 0, 2, 2));
        g.mergeSelection();
        g.setSelectionRange(TableGrid2.MODE_CELL, new CellRange(3, 1, 2, 2));
        g.insertRows();
        g.insertColumns();
        assertTrue(g.isCoveredBySpan(5, 3)); // two rows and two columns through the 2x2 span: 4x4
    }

    @Test
    public void copyKeepsSpansAndTakesWholeColumnsAndRows() throws Exception {
        TableGrid2 g = grid(new DocContext(), 2);
        // The Point gives the first and last column, here only column 0.
        g.setSelectionRange(TableGrid2.MODE_COLUMN, new Point(0, 0));
        TableData t = copied(g);
        // every row holding a cell of the column, not only the first
        assertEquals("20,20", t.rowSizes);
        // Column 0 is touched by "00", which spans two columns, and by "10", so the copy holds
        // those two cells over both rows.
        assertEquals(2, t.children.size());
        Cell first = null;
        for (int i = 0; i < 2; i++) {
            Cell c = (Cell) t.children.get(i);
            if (c.row == 0) {
                first = c;
            }
        }
        assertEquals("00", first.toString());
        assertEquals(2, first.colSpan);
        // every column holding a cell of the row, here up to the second
        g.setSelectionRange(TableGrid2.MODE_CELL, new CellRange(1, 2, 1, 1));
        // Removing "12" leaves row 1 with cells only in columns 0 and 1.
        g.deleteSelection();
        g.setSelectionRange(TableGrid2.MODE_ROW, new Point(1, 1));
        assertEquals("60,60", copied(g).columnSizes);
    }

    /** Copies the selection and reads the table back from the clipboard. */
    private static TableData copied(TableGrid2 g) throws Exception {
        // The copy goes to the system clipboard; the table is read back from the first child of
        // the first layer in the XML under the element flavour.
        g.copySelection();
        String xml = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)
                .getTransferData(ElementTransferable.ELEMENT_FLAVOR);
        return (TableData) ((Layer) SourceModelXml.fromXml(xml).layers.get(0)).children.get(0);
    }

    @Test
    public void deletingRowsAndColumnsAtTheEndKeepsTheOthers() throws Exception {
        TableGrid2 g = grid(new DocContext(), 3);
        g.setRowHeight(1, 33);
        g.setColumnWidth(1, 77);
        // Rows 2 to 4 run past the last of the 3 rows, and only row 2 is deleted: 2 rows are left
        // and row 1 keeps its height of 33.
        g.setSelectionRange(TableGrid2.MODE_ROW, new Point(2, 4));
        g.deleteSelection();
        assertEquals(2, g.rowHeights.length);
        assertEquals(33, g.rowHeights[1]);
        assertNull(g.getCell(2, 0));
        // Columns 2 to 5 likewise remove only column 2, keeping column 1's width of 77.
        g.setSelectionRange(TableGrid2.MODE_COLUMN, new Point(2, 5));
        g.deleteSelection();
        assertEquals(2, g.columnWidths.length);
        assertEquals(77, g.columnWidths[1]);
        assertEquals("11", g.getCell(1, 1).toString());
        assertNull(g.getCell(1, 2));
        // the cells a delete moves are moved again from where it put them
        g.setSelectionRange(TableGrid2.MODE_ROW, new Point(0, 0));
        g.deleteSelection();
        g.insertRows();
        assertEquals("10", g.getCell(1, 0).toString());
        g.setSelectionRange(TableGrid2.MODE_COLUMN, new Point(0, 0));
        g.deleteSelection();
        g.insertColumns();
        assertEquals("11", g.getCell(1, 1).toString());
    }
}
