/*
 * Builds a TableData from an .xls workbook with Apache POI. Every row and column of the first
 * sheet's used area becomes one Cell, added row by row, so the cell at row r and column c sits at
 * index r * cols + c; the merged-region pass depends on that order. Row and column sizes are kept
 * as comma-separated pixel lists and added onto the table's height and width.
 */
package com.hg.doc;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelImporter {

    /**
     * The first sheet of an .xls as a table: values as shown by Excel, sizes in pixels, merged
     * regions as spans. An empty sheet gives one cell.
     */
    public static TableData read(SourceModel source, String path) throws Exception {
        InputStream in = new FileInputStream(path);
        HSSFWorkbook book;
        try {
            book = new HSSFWorkbook(in);
        } finally {
            // The stream is closed once the workbook is read, even when parsing fails.
            in.close();
        }
        HSSFSheet sheet = book.getSheetAt(0);
        int rows = Math.max(1, sheet.getLastRowNum() + 1);
        int cols = 1;
        for (int r = 0; r < rows; r++) {
            if (sheet.getRow(r) != null) {
                // getLastCellNum is one past the last cell, so cols becomes the widest row's
                // length; rows without cells leave it at its starting 1.
                cols = Math.max(cols, sheet.getRow(r).getLastCellNum());
            }
        }
        TableData table = new TableData(source);
        DataFormatter format = new DataFormatter();
        FormulaEvaluator formulas = book.getCreationHelper().createFormulaEvaluator();
        StringBuffer sizes = new StringBuffer();
        for (int r = 0; r < rows; r++) {
            HSSFRow row = sheet.getRow(r);
            int h = Math.round((row == null ? sheet.getDefaultRowHeightInPoints()
                    : row.getHeightInPoints()) * 4 / 3);
            sizes.append(r > 0 ? "," : "").append(h);
            table.height += h;
            for (int c = 0; c < cols; c++) {
                Cell cell = new Cell(source);
                cell.row = r;
                cell.column = c;
                // Absent rows or cells still get an empty Cell, so the grid stays complete.
                if (row != null && row.getCell(c) != null) {
                    // The evaluator makes formula cells show their computed result, formatted as
                    // Excel shows it.
                    ElementModel.setText(cell, format.formatCellValue(row.getCell(c), formulas));
                }
                table.children.add(cell);
            }
        }
        table.rowSizes = sizes.toString();
        sizes.setLength(0);
        for (int c = 0; c < cols; c++) {
            int w = Math.round(sheet.getColumnWidthInPixels(c));
            sizes.append(c > 0 ? "," : "").append(w);
            table.width += w;
        }
        table.columnSizes = sizes.toString();
        for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
            CellRangeAddress a = sheet.getMergedRegion(i);
            // Regions that start outside the read area are skipped; spans are not clipped to it.
            if (a.getFirstRow() < rows && a.getFirstColumn() < cols) {
                Cell cell = (Cell) table.children.get(a.getFirstRow() * cols + a.getFirstColumn());
                cell.rowSpan = a.getLastRow() - a.getFirstRow() + 1;
                cell.colSpan = a.getLastColumn() - a.getFirstColumn() + 1;
            }
        }
        book.close();
        return table;
    }
}
