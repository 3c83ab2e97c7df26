/*
 * Edits a table as a sparse grid. The constructor unpacks a TableData's cell children and
 * comma-separated size strings into two maps keyed by CellIndex, cells for content and spans for
 * merged ranges, plus per-row and per-column size arrays, and then empties the table. The
 * selection state is a mode plus either a cell range or an inclusive row or column interval. It
 * drives the editing operations (attribute, style and format changes, delete, merge, insert,
 * copy), which rewrite the maps and arrays and then call context.refresh. buildTable writes the
 * maps back into the TableData as Cell children with span counts and size strings, and
 * extractSelection does the same for a copy of the selected region.
 */
package com.hg.doc;

import com.hg.util.Colors;
import com.hg.util.Convert;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableGrid2 {

	/**
	 * The table being edited; the constructor strips its children and buildTable refills them from
	 * the maps.
	 */
	private TableData table;
	
	private DocContext context;
	
	/**
	 * Editor view built over the already emptied table; getTableEditor returns it.
	 */
	private TableGrid tableView;
	
	/**
	 * The user may set the cell size explicitely.
	 */
	public int[] columnWidths = new int[0];
	/**
	 * Both arrays hold sizes in document units: setRowHeight and setColumnWidth convert pixels
	 * with context.toUnits, and the *Pixels getters convert back. Indexes at or past an array's
	 * end read as the default size, so the arrays only need to reach the last explicitly sized row
	 * or column.
	 */
	public int[] rowHeights = new int[0];
	
	/**
	 * Cell contents. The key is CellIndex. 
	 * A cell is ready for editing if it has span and it is the span origin.
	 * If a cell is covered by span pointing to another cell as origin then
	 * there is no content element in that cell.
	 */
	public Map cells = new HashMap();
	
	/**
	 * MODE_CELL reads selection, MODE_ROW reads rowRange, MODE_COLUMN reads columnRange, and
	 * MODE_ALL reads none of them.
	 */
	public static final int MODE_CELL   = 0;
	public static final int MODE_ROW    = 1;
	public static final int MODE_COLUMN = 2;
	public static final int MODE_ALL    = 3;
	
	public int selectionMode = MODE_CELL;
	/**
	 * Used in MODE_CELL; extractSelection also overwrites it for the other modes with a range
	 * derived from content.
	 */
	private CellRange selection = new CellRange(0, 0, 1, 1);
	/**
	 * x is the first and y the last selected row, both inclusive; columnRange works the same way
	 * for columns.
	 */
	private Point rowRange = new Point(0, 0);
	private Point columnRange = new Point(0, 0);
	
	/**
	 * Document-unit sizes used for rows or columns beyond the arrays and as the fallback when a
	 * stored size cannot be parsed.
	 */
	public static int DEFAULT_COLUMN_WIDTH = 96;
	public static int DEFAULT_ROW_HEIGHT = 24;
	
	/**
	 * Key is a span's origin index, and the CellRange value carries the same row and column plus
	 * its row and column counts. The constructor and deleteSelection keep only spans larger than
	 * one cell.
	 */
	protected Map spans = new HashMap();
	
	/**
	 * Each size entry goes through Convert.toInt with the default as fallback. Every child that is
	 * an ElementModel is cast to Cell, so such children must be Cells.
	 */
	public TableGrid2(DocContext context, TableData table) {
		this.context = context;
		this.table = table;
		String[] rh = table.rowSizes.split(",");
		String[] cw = table.columnSizes.split(",");
		rowHeights = new int[rh.length];
		columnWidths = new int[cw.length];
		for (int i = 0; i < rowHeights.length; i++) {
			rowHeights[i] = Convert.toInt(rh[i], DEFAULT_ROW_HEIGHT); 
		}
		for (int i = 0; i < columnWidths.length; i++) {
			columnWidths[i] = Convert.toInt(cw[i], DEFAULT_COLUMN_WIDTH); 
		}
		for (int i = 0; i < table.children.size(); i++) {
			if (table.children.get(i) instanceof ElementModel) {
				Cell ct = (Cell)table.children.get(i);
				// The content takes its cell's place: the operations move cells by their row and column.
				ct.getContent().row = ct.row;
				ct.getContent().column = ct.column;
				// Content is stored under the cell's own position; any span is recorded separately
				// under the same key.
				cells.put(new CellIndex(ct.row, ct.column), ct.getContent());
				if (ct.rowSpan > 1 || ct.colSpan > 1) {					
					spans.put(new CellIndex(ct.row, ct.column), new CellRange(ct.row, ct.column, ct.rowSpan, ct.colSpan));
				}
			}
		}
		// Runs only after all children are read, so covered cells are dropped no matter where they
		// appear in the child list. For example, a 2x2 span at (1,1) removes any content at (1,2),
		// (2,1) and (2,2) and keeps only the origin.
		Iterator iter = spans.keySet().iterator();
		while (iter.hasNext()) {
			CellRange span = (CellRange)spans.get(iter.next());
			for (int y = 0; y < span.rowCount; y++) {
				for (int x = 0; x < span.columnCount; x++) {
					if (y == 0 && x == 0)
						continue;
					cells.remove(new CellIndex(span.row + y, span.column + x));
				}
			}
		}
		// The grid now owns the content, and the table keeps one default row and column until
		// buildTable writes it back.
		table.children.clear();
		table.rowSizes = String.valueOf(DEFAULT_ROW_HEIGHT);
		table.columnSizes = String.valueOf(DEFAULT_COLUMN_WIDTH);
		// Created after the reset, so the view starts from the empty table.
		tableView = new TableGrid(context, table);
	}
	
	/**
	 * Converts the unit size from rowHeightOf to pixels through the context.
	 */
	public int getRowHeightPixels(int row) {
		return context.toPixels(rowHeightOf(row));
	}
	public int getColumnWidthPixels(int column) {
		return context.toPixels(columnWidthOf(column));
	}
	
	public int rowHeightOf(int row) {
		// Any row at or past the array's end gets the default, so every non-negative index has a
		// height.
		return (row < rowHeights.length)? rowHeights[row] : DEFAULT_ROW_HEIGHT;
	}
	
	public int columnWidthOf(int column) {
		return (column < columnWidths.length)? columnWidths[column] : DEFAULT_COLUMN_WIDTH;
	}
	
	public TableData getTable() {
		return table;
	}
	
	/**
	 * Generate a table according to internal data structure.
	 */
	public TableData buildTable() {
		// Rebuilds children from the cells map in the map's iteration order, which HashMap leaves
		// unspecified. maxRow and maxCol track the extent, including span ends: an origin at row 2
		// with rowSpan 3 pushes maxRow to 4.
		table.children.clear();
		int maxRow = 0;
		int maxCol = 0;
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			ElementModel child = (ElementModel)cells.get(index);
			Cell ct;
			if (child instanceof Cell) {
				ct = (Cell)child;
			} else {
				// Content that is not itself a Cell is wrapped in a new Cell, so every child
				// written back is a Cell.
				ct = new Cell(table.source);
				ct.setContent(child);
			}
			ct.row = index.row;
			ct.column = index.column;
			if (ct.row > maxRow)
				maxRow = ct.row;
			if (ct.column > maxCol)
				maxCol = ct.column;
			if (spans.containsKey(index)) {
				CellRange span = (CellRange)spans.get(index);
				if (span != null) {
					ct.rowSpan = span.rowCount;
					ct.colSpan = span.columnCount;
					if (ct.row + ct.rowSpan - 1 > maxRow)
						maxRow = ct.row + ct.rowSpan - 1;
					if (ct.column + ct.colSpan - 1 > maxCol)
						maxCol = ct.column + ct.colSpan - 1;
				}
			}
			ct.setContent(ct.getContent());
			table.children.add(ct);
		}
		// Sizes are written for rows 0..maxRow and columns 0..maxCol. For example, maxRow 2 with
		// rowHeights [30] gives "30,24,24" and a height of 78. With an empty cells map both maxima
		// stay 0, so one row and one column are written.
		StringBuffer rhs = new StringBuffer();
		table.height = 0;
		for (int i = 0; i <= maxRow; i++) {
			if (i > 0)
				rhs.append(",");
			table.height += rowHeightOf(i);
			rhs.append(rowHeightOf(i));
		}
		table.rowSizes = rhs.toString();
		
		rhs.setLength(0);
		table.width = 0;
		for (int i = 0; i <= maxCol; i++) {
			if (i > 0)
				rhs.append(",");
			table.width += columnWidthOf(i);
			rhs.append(columnWidthOf(i));
		}
		// Clearing the cached layout makes the table lay itself out again with the new sizes and
		// children.
		table.layoutCache = null;
		table.columnSizes = rhs.toString();
		return table;
	}
	
	/**
	 * Updates the selection.
	 * @param mode One of MODE_CELL, MODE_COLUMN, MODE_ROW and MODE_ALL.
	 * @param range The range read depending on mode.
	 */
	public void setSelectionRange(int mode, Object range) {
		// In MODE_CELL the passed CellRange itself becomes selection and is widened in place.
		// Columns grow by the widest span whose origin lies in the selection's last column, and
		// rows then grow by the tallest span whose origin lies in its bottom row. For example,
		// selecting (0,0,1,1) over a 2x3 span at (0,0) gives columnCount 3 and then rowCount 2.
		selectionMode = mode;
		if (mode == MODE_CELL) {
			selection = (CellRange)range;
			int hr = 1;
			for (int x = 0; x < selection.rowCount; x++) {
				CellIndex span = new CellIndex(selection.row + x, selection.column + selection.columnCount - 1);
				if (spans.containsKey(span)) {
					CellRange sp = (CellRange)spans.get(span);
					if (sp.columnCount > hr)
						hr = sp.columnCount;
				}
			}
			selection.columnCount += hr - 1;
			int vr = 1;
			for (int y = 0; y < selection.columnCount; y++) {
				CellIndex span = new CellIndex(selection.row + selection.rowCount - 1, selection.column + y);
				if (spans.containsKey(span)) {
					CellRange sp = (CellRange)spans.get(span);
					if (sp.rowCount > vr)
						vr = sp.rowCount;
				}
			}
			selection.rowCount += vr - 1;
			// The origin's content, if any, is also selected in the context's selection model;
			// MODE_ALL stores only the mode. The view is updated in every mode.
			ElementModel cm = getCell(selection.row, selection.column);
			if (cm != null)
				context.selectionModel.select(cm);
		} else if (mode == MODE_ROW) {
			rowRange = (Point)range;
		} else if (mode == MODE_COLUMN) {
			columnRange = (Point)range;
		}
		((DocumentView)context.getView()).updateSelection();
	}
	
	/**
	 * Hit test returning cell origin.
	 * @param p The point in table pixel coordinates.
	 */
	public CellIndex cellAt(Point p) {
		// Pixel widths are added until the running edge passes p.x, so the column is the first one
		// whose right edge exceeds x. With 96-pixel columns, x=200 gives edges 96, 192 and 288,
		// which is column 2. Columns past the array use the default width, so the scan continues
		// into them.
		CellIndex cell = new CellIndex();
		int dist = 0;
		for (int i = 0;; i++) {
			dist += getColumnWidthPixels(i);
			if (dist > p.x) {
				cell.column = i;
				break;
			}
		}
		dist = 0;
		for (int i = 0;; i++) {
			dist += getRowHeightPixels(i);
			if (dist > p.y) {
				cell.row = i;
				break;
			}
		}
		// A hit inside any span is moved to that span's origin, so callers always get the cell
		// that holds the content.
		Iterator iter = spans.keySet().iterator();
		while (iter.hasNext()) {
			CellRange span = (CellRange)spans.get(iter.next());
			if (span.contains(cell.row, cell.column)) {
				cell.row = span.row;
				cell.column = span.column;
			}
		}
		return cell;
	}
	
	/**
	 * Used by presentations to check for row selection.
	 * @param row Row index.
	 * @return True if selected.
	 */
	public boolean isRowSelected(int row) {
		return (selectionMode == MODE_ALL || 
		    selectionMode == MODE_ROW && row >= rowRange.x && row <= rowRange.y);
	}
	
	/**
	 * Used by presentations to check for column selection.
	 * @param column Column index.
	 * @return True if selected.
	 */
	public boolean isColumnSelected(int column) {
		return (selectionMode == MODE_ALL || 
		    selectionMode == MODE_COLUMN && column >= columnRange.x && column <= columnRange.y);
	}
	
	/**
	 * The content is selected if selection mode is either of:
	 * <li> MODE_ALL
	 * <li> MODE_ROW and row matches
	 * <li> MODE_COLUMN and column matches
	 * <li> MODE_CELL and cell is covered by cell range
	 * @param row Row index.
	 * @param column Column index.
	 * @return True if selected.
	 */
	public boolean isCellSelected(int row, int column) {
		return (selectionMode == MODE_ALL || 
			selectionMode == MODE_ROW && row >= rowRange.x && row <= rowRange.y ||
			selectionMode == MODE_COLUMN && column >= columnRange.x && column <= columnRange.y ||
			selectionMode == MODE_CELL && selection.contains(row, column));
	}
	
	/**
	 * Convenience method getting a cell without inserting it.
	 * @param row Row index.
	 * @param column Column index.
	 * @return Cell content or null.
	 */
	public ElementModel getCell(int row, int column) {
		// Never inserts, so it returns null for empty positions and for positions covered by a
		// span.
		return getOrCreateCell(row, column, false);
	}
	
	/**
	 * Convenience method getting or inserting cell.
	 * @param createIfNotExists Allow inserting if content is null.
	 * @return Cell content.
	 */
	public ElementModel getOrCreateCell(int row, int column, boolean createIfNotExists) {
		// With createIfNotExists, an empty Cell is stored under the index and returned; spans are
		// not checked, so this can place content under a covered position.
		CellIndex index = new CellIndex(row, column);
		ElementModel cd = (ElementModel)cells.get(index);	
		if (createIfNotExists && cd == null) {
			cd = new Cell(table.source);
			cd.row = row;
			cd.column = column;
			cells.put(index, cd);
		}
		return cd;
	}

	/**
	 * Sets cell content without span logic.
	 * @param row Row index.
	 * @param column Column index.
	 * @param cd Content to set.
	 */
	public void setCell(int row, int column, ElementModel cd) {
		// A null content removes the entry; spans are left as they are.
		if (cd == null) {
			cells.remove(new CellIndex(row, column));
		} else {
			cd.row = row;
			cd.column = column;
			cells.put(new CellIndex(row, column), cd);
		}
		context.refresh();
	}
	
	/**
	 * Querying for span and valid coordinates is not required since method is pure presentation.
	 * @param row Row index.
	 * @param column Column index.
	 * @return Pixel bounds of the cell, extended by its span.
	 */
	public Rectangle getCellBounds(int row, int column) {
		Point position = new Point();
		Point size = new Point(); 
		// Position is the sum of the pixel sizes of the preceding columns and rows. If a span has
		// its origin here, the size becomes the sum over the span's columns and rows. For example,
		// column 2 with 96-pixel columns starts at x=192, and a two-column span there is 192
		// pixels wide.
		int x = 0;
		for (int i = 0;; i++) {
			if (i == column) {
				position.x = x;
				size.x = getColumnWidthPixels(i);
				break;
			}
			x += getColumnWidthPixels(i);
		}
		int y = 0;
		for (int i = 0;; i++) {
			if (i == row) {
				position.y = y;
				size.y = getRowHeightPixels(i);
				break;
			}
			y += getRowHeightPixels(i);
		}
		if (spans.containsKey(new CellIndex(row, column))) {
			CellRange span = (CellRange)spans.get(new CellIndex(row, column));
			size = new Point(0, 0);
			for (int i = 0; i < span.rowCount; i++) {
				size.y += getRowHeightPixels(i + row);
			}
			for (int i = 0; i < span.columnCount; i++) {
				size.x += getColumnWidthPixels(i + column);
			}
		}
		return new Rectangle(position.x, position.y, size.x, size.y);
	}
	
	/**
	 * @param row Row index.
	 * @param column Column index.
	 * @return True if covered by a span.
	 */
	public boolean isCoveredBySpan(int row, int column) {
		// Checks each stored span with CellRange.contains, so the result is true for any position
		// inside any span.
		Iterator iter = spans.keySet().iterator();
		while (iter.hasNext()) {
			CellRange span = (CellRange)spans.get(iter.next());
			if (span.contains(row, column)) {
				return true;
			}
		}
		return false;
	}
	
	public CellIndex getSelectionOrigin() {
		// MODE_ROW yields the first selected row, MODE_COLUMN the first selected column, and
		// MODE_CELL the selection's top-left; any coordinate not set keeps the value new
		// CellIndex() gives it.
		CellIndex pos = new CellIndex();
		if (selectionMode == MODE_ROW) {
			pos.row = rowRange.x; 
		} else if (selectionMode == MODE_COLUMN) {
			pos.column = columnRange.x;
		} else if (selectionMode == MODE_CELL) {
			pos.row = selection.row; 
			pos.column = selection.column; // align all about to upper left
		}
		return pos;
	}
	
	/**
	 * Convenience method getting the cell at the selection origin.
	 * Logic is in sync with presentations by using getSelectionOrigin.
	 */
	public ElementModel findActiveCell() {
		CellIndex index = getSelectionOrigin();
		return getOrCreateCell(index.row, index.column, false);
	}
	
	/**
	 * Convenience method getting and possibly inserting the cell at the selection origin.
	 * Logic is in sync with presentations by using getSelectionOrigin.
	 * @param createIfNotExists
	 */
	public ElementModel getActiveCell(boolean createIfNotExists) {
		CellIndex index = getSelectionOrigin();
		return getOrCreateCell(index.row, index.column, createIfNotExists);
	}
	
	/**
	 * h is in pixels and is converted per row inside setRowHeight; each row in the inclusive range
	 * triggers its own refresh.
	 */
	public void setSelectedRowHeight(int h) {
		for (int i = rowRange.x; i <= rowRange.y; i++) {
			setRowHeight(i, h);
		}
	}
	
	public void setSelectedColumnWidth(int w) {
		for (int i = columnRange.x; i <= columnRange.y; i++) {
			setColumnWidth(i, w);
		}
	}
	
	public void setRowHeight(int row, int h) {
		// Negative pixel sizes are clamped to 0 before conversion to units. If the row lies past
		// the array, the array grows to row+1 and the gap is filled with defaults: with length 2
		// and row 4, indexes 2 and 3 get the default and index 4 gets h.
		h = (h < 0)? 0 : h;
		h = context.toUnits(h);
		if (row >= rowHeights.length) {
			int[] rho = new int[row + 1];
			System.arraycopy(rowHeights, 0, rho, 0, rowHeights.length);
			for (int i = rowHeights.length; i < row; i++) {
				rho[i] = DEFAULT_ROW_HEIGHT;
			}
			rowHeights = rho;
		}
		rowHeights[row] = h;
		// Contents in that row are invalidated so their layout is redone at the new height.
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			if (index.row == row) {
				((ElementModel)cells.get(index)).invalidate();
			}
		}
		context.refresh();
	}
	
	public void setColumnWidth(int column, int w) {
		// Same clamping, unit conversion and growth as setRowHeight, applied to columns.
		w = (w < 0)? 0 : w;
		w = context.toUnits(w);
		if (column >= columnWidths.length) {
			int[] rho = new int[column + 1];
			System.arraycopy(columnWidths, 0, rho, 0, columnWidths.length);
			for (int i = columnWidths.length; i < column; i++) {
				rho[i] = DEFAULT_COLUMN_WIDTH;
			}
			columnWidths = rho;
		}
		columnWidths[column] = w;
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			if (index.column == column) {
				((ElementModel)cells.get(index)).invalidate();
			}
		}
		this.context.refresh();
	}
	
	public List getSelectedCells() {
		List selected = new ArrayList();
		// In MODE_CELL, empty positions not covered by a span get a new empty Cell stored in the
		// map. This gives attribute and style changes a target even on blank cells, and positions
		// covered by a span are skipped. The other modes return only contents that already exist.
		if (selectionMode == MODE_CELL) {
			for (int y = 0; y < selection.rowCount; y++) {
				for (int x = 0; x < selection.columnCount; x++) {
					ElementModel cd = getCell(selection.row + y, selection.column + x);
					if (cd != null) {
						selected.add(cd);
					} else if (!isCoveredBySpan(selection.row + y, selection.column + x)) {
						cd = new Cell(table.source);
						cd.row = selection.row + y;
						cd.column = selection.column + x;
						cells.put(new CellIndex(selection.row + y, selection.column + x), cd);
						selected.add(cd);
					}
				}
			}
		} else {
			Iterator iter = cells.keySet().iterator();
			while (iter.hasNext()) {
				CellIndex index = (CellIndex)iter.next();
				if (isCellSelected(index.row, index.column)) {
					selected.add(cells.get(index));
				}
			}
		}
		return selected;
	}
	
	/**
	 * "lineWeight" is stored as "weight" and a leading ":" is stripped. Null becomes an empty
	 * string and a Color is written in Colors format. Only "align" invalidates the cell
	 * layout.
	 */
	public void setCellProperty(String property, Object value) {
		List selected = getSelectedCells();
		if (property.equals("lineWeight")) {
			property = "weight";
		} else if (property.startsWith(":")) {
			property = property.substring(1);
		}
		String v;
		if (value == null) {
			v = "";
		} else if (value instanceof Color) {
			v = Colors.format((Color)value);
		} else {
			v = value.toString();
		}
		// Each selected content receives the same converted string value.
		for (int i = 0; i < selected.size(); i++) {
			ElementModel cd = (ElementModel)selected.get(i);
			cd.setAttribute(property, v);
			if (property.equals("align")) {
				cd.invalidate();
			}
		}
		context.refresh();
	}
	
	/**
	 * Sets a style attribute. Use :-prefixed method for properties.
	 * @param style Property name.
	 * @param value Property value.
	 */
	public void setCellStyle(String style, Object value) {
		List selected = getSelectedCells();
		for (int i = 0; i < selected.size(); i++) {
			ElementModel cd = (ElementModel)selected.get(i);
			int row = cd.row;
			int column = cd.column;
			// Each content is edited through a BaseElement editor: TextFieldView uses applyStyle
			// and other editors use setStyle. Whatever syncModel returns is stored back, so row
			// and column are read from the original first. Clearing cachedView forces a new view,
			// and setCell refreshes once per cell.
			BaseElement editor = BaseElement.create(context, cd);
			if (editor instanceof TextFieldView) {
				editor.applyStyle(style, value);
			} else {
				editor.setStyle(style, value);
			}
			cd = (ElementModel)editor.syncModel();
			cd.cachedView = null;
			setCell(row, column, cd);
		}
		context.refresh();
	}
	
	public void setCellFormat(String field, Object value) {
		List selected = getSelectedCells();
		for (int i = 0; i < selected.size(); i++) {
			ElementModel cd = (ElementModel)selected.get(i);
			int row = cd.row;
			int column = cd.column;
			// Same editor round trip as setCellStyle, using the text-property calls instead of the
			// style calls.
			BaseElement editor = BaseElement.create(context, cd);
			if (editor instanceof TextFieldView) {
				editor.applyTextProperty(field, value);
			} else {
				editor.setTextProperty(field, value);
			}
			cd = (ElementModel)editor.syncModel();
			cd.cachedView = null;
			setCell(row, column, cd);
		}
		context.refresh();
	}
	
	/**
	 * Depending on mode, the selected cell content is removed or the row or column. In case of MODE_ALL, all cells are removed and all rows and columns.
	 */
	public void deleteSelection() {
		// MODE_CELL removes content and any span origin in the selected block without shifting
		// anything.
		if (selectionMode == MODE_CELL) {
			for (int y = 0; y < selection.rowCount; y++) {
				for (int x = 0; x < selection.columnCount; x++) {
					CellIndex index = new CellIndex(selection.row + y, selection.column + x);
					cells.remove(index);
					spans.remove(index);
				}
			}
		} else if (selectionMode == MODE_ROW) {
			// When the whole range lies inside the array, rows x..y are cut out: length 5 with
			// range 1..2 keeps [0] and moves [3] and [4] to [1] and [2]. When only x lies inside,
			// the array is truncated to x entries.
			if (rowHeights.length > rowRange.y) {
				int[] rho = new int[rowHeights.length - (rowRange.y - rowRange.x + 1)];
				if (rowRange.x > 0)
					System.arraycopy(rowHeights, 0, rho, 0, rowRange.x);
				if (rowHeights.length - rowRange.y - 1 > 0)
					System.arraycopy(rowHeights, rowRange.y + 1, rho, rowRange.x, rowHeights.length - rowRange.y - 1); 
				rowHeights = rho;
			} else if (rowHeights.length > rowRange.x) {
				if (rowRange.x > 0) {
					int[] rho = new int[rowRange.x];
					System.arraycopy(rowHeights, 0, rho, 0, rowRange.x);
					rowHeights = rho;
				} else {
					rowHeights = new int[0];
				}
			}
			// Contents above the range keep their keys, contents below move up by the range size
			// with their row field updated, and contents inside the range are dropped.
			Map cels = new HashMap();
			Iterator iter = cells.keySet().iterator();
			while (iter.hasNext()) {
				CellIndex index = (CellIndex)iter.next();
				if (index.row < rowRange.x) {
					cels.put(index, cells.get(index));
				} else if (index.row > rowRange.y) {
					((ElementModel)cells.get(index)).row = index.row - (rowRange.y - rowRange.x + 1);
					cels.put(new CellIndex(index.row - (rowRange.y - rowRange.x + 1), index.column), cells.get(index));
				}
			}
			this.cells = cels;
			// Span origins are moved the same way as contents, with the CellRange's own row and
			// column updated to match its new key.
			Map spas = new HashMap();
			iter = spans.keySet().iterator();
			while (iter.hasNext()) {
				CellIndex index = (CellIndex)iter.next();
				if (index.row < rowRange.x) {
					spas.put(index, spans.get(index));
				} else if (index.row > rowRange.y) {
					CellIndex ip = new CellIndex(index.row - (rowRange.y - rowRange.x + 1), index.column);
					CellRange span = (CellRange)spans.get(index);
					span.row = ip.row;
					span.column = ip.column;
					spas.put(ip, span);
					spas.put(new CellIndex(index.row - (rowRange.y - rowRange.x + 1), index.column), spans.get(index));
				}
			}
			spans = spas;
		} else if (selectionMode == MODE_COLUMN) {
			// Mirrors the row case for columns: widths are cut out or truncated, and contents and
			// span origins to the right move left by the range size.
			if (columnWidths.length > columnRange.y) {
				int[] rho = new int[columnWidths.length - (columnRange.y - columnRange.x + 1)];
				if (columnRange.x > 0)
					System.arraycopy(columnWidths, 0, rho, 0, columnRange.x);
				if (columnWidths.length - columnRange.y - 1 > 0)
					System.arraycopy(columnWidths, columnRange.y + 1, rho, columnRange.x, columnWidths.length - columnRange.y - 1);
				columnWidths = rho;
			} else if (columnWidths.length > columnRange.x) {
				if (columnRange.x > 0) {
					int[] rho = new int[columnRange.x];
					System.arraycopy(columnWidths, 0, rho, 0, columnRange.x);
					columnWidths = rho;
				} else {
					columnWidths = new int[0];
				}
			}
			Map cels = new HashMap();
			Iterator iter = cells.keySet().iterator();
			while (iter.hasNext()) {
				CellIndex index = (CellIndex)iter.next();
				if (index.column < columnRange.x) {
					cels.put(index, cells.get(index));
				} else if (index.column > columnRange.y) {
					((ElementModel)cells.get(index)).column = index.column - (columnRange.y - columnRange.x + 1);
					cels.put(new CellIndex(index.row, index.column - (columnRange.y - columnRange.x + 1)), cells.get(index));
				}
			}
			this.cells = cels;
			Map spas = new HashMap();
			iter = spans.keySet().iterator();
			while (iter.hasNext()) {
				CellIndex index = (CellIndex)iter.next();
				if (index.column < columnRange.x) {
					spas.put(index, spans.get(index));
				} else if (index.column > columnRange.y) {
					CellIndex ip = new CellIndex(index.row, index.column - (columnRange.y - columnRange.x + 1));
					CellRange span = (CellRange)spans.get(index);
					span.row = ip.row;
					span.column = ip.column;
					spas.put(ip, span);
				}
			}
			spans = spas;
		} else if (selectionMode == MODE_ALL) {
			// MODE_ALL empties both maps and both size arrays, so every row and column falls back
			// to the defaults.
			cells.clear();
			spans.clear();
			columnWidths = new int[0];
			rowHeights = new int[0];
		}
		
		// Adjust span
		Iterator iter = spans.keySet().iterator();
		// Each span is clipped at the first content found below its origin in the origin's column,
		// or to the right of it in the origin's row. For example, a 3x1 span at (0,0) with content
		// now at (2,0) becomes 2x1.
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			CellRange span = (CellRange)spans.get(index);
			for (int i = 1; i < span.rowCount; i++) {
				if (cells.containsKey(new CellIndex(index.row + i, index.column))) {
					span.rowCount = i;
					break;
				}
			}
			for (int i = 1; i < span.columnCount; i++) {
				if (cells.containsKey(new CellIndex(index.row, index.column + i))) {
					span.columnCount = i;
					break;
				}
			}
		}
		// Spans clipped to a single cell are collected first and removed afterwards, because
		// removing keys while iterating the key set would fail.
		List remove = new ArrayList();
		iter = spans.keySet().iterator();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			CellRange span = (CellRange)spans.get(index);
			if (span.rowCount == 1 && span.columnCount == 1) {
				remove.add(index);
			}
		}
		for (int i = 0; i < remove.size(); i++) {
			spans.remove(remove.get(i));
		}
		context.refresh();
	}
	
	/**
	 * Merges the selected cells into one span, keeping the content of the upper left cell.
	 */
	public void mergeSelection() {
		// Acts only in MODE_CELL with more than one selected cell. Existing spans with origins
		// inside the selection are removed first and their contents invalidated.
		if (selectionMode == MODE_CELL && (selection.rowCount > 1 || selection.columnCount > 1)) {
			for (int y = 0; y < selection.rowCount; y++) {
				for (int x = 0; x < selection.columnCount; x++) {
					CellIndex index = new CellIndex(selection.row + y, selection.column + x);
					if (spans.containsKey(index)) {
						spans.remove(index);
						if (cells.containsKey(index))
							((ElementModel)cells.get(index)).invalidate();
					}
				}
			}
			// A clone is stored so the span keeps its own CellRange instead of sharing the live
			// selection object.
			spans.put(new CellIndex(selection.row, selection.column), selection.clone()); 
			// The origin gets content, created empty if missing, and every other content inside
			// the merged area is discarded.
			for (int y = 0; y < selection.rowCount; y++) {
				for (int x = 0; x < selection.columnCount; x++) {
					if (y == 0 && x == 0) {
						ElementModel ee = getOrCreateCell(selection.row + y, selection.column + x, true);
						ee.invalidate();
					} else {
						cells.remove(new CellIndex(selection.row + y, selection.column + x));
					}
				}
			}
			context.refresh();
		}
	}
	
	public void toggleMerge() {
		if (selectionMode == MODE_CELL) {
			if (selection.rowCount > 1 || selection.columnCount > 1) {
				// A multi-cell selection is merged if no span origin lies inside it. Otherwise
				// every span with its origin inside it is dissolved, and those origins' contents
				// get rowSpan and colSpan reset to 1.
				boolean checkSpan = false;
				for (int y = 0; y < selection.rowCount; y++) {
					for (int x = 0; x < selection.columnCount; x++) {
						if (spans.containsKey(new CellIndex(selection.row + y, selection.column + x))) {
							checkSpan = true;
							break;
						}
					}
					if (checkSpan)
						break;
				}
				if (!checkSpan) {
					spans.put(new CellIndex(selection.row, selection.column), selection.clone());
					for (int y = 0; y < selection.rowCount; y++) {
						for (int x = 0; x < selection.columnCount; x++) {
							if (y == 0 && x == 0) {
								ElementModel ee = getOrCreateCell(selection.row + y, selection.column + x, true);
								ee.invalidate();
							} else {
								cells.remove(new CellIndex(selection.row + y, selection.column + x));
							}
						}
					}
				} else {
					for (int y = 0; y < selection.rowCount; y++) {
						for (int x = 0; x < selection.columnCount; x++) {
							CellIndex index = new CellIndex(selection.row + y, selection.column + x);
							if (spans.containsKey(index)) {
								spans.remove(index);
								if (cells.containsKey(index)) {
									ElementModel cm = (ElementModel)cells.get(index);
									cm.rowSpan = 1;
									cm.colSpan = 1;
									cm.invalidate();
								}
							}
						}
					}
				}
			} else if (spans.containsKey(new CellIndex(selection.row, selection.column))) {
				spans.remove(new CellIndex(selection.row, selection.column));
			}
			context.refresh();
		}
	}
	
	/**
	 * Sums only the stored array in units; rows beyond it are not counted.
	 */
	public int getTotalRowHeight() {
		int h = 0;
		for (int i = 0; i < rowHeights.length; i++) {
			h += rowHeights[i];
		}
		return h;
	}
	
	public int getTotalColumnWidth() {
		int w = 0;
		for (int i = 0; i < columnWidths.length; i++) {
			w += columnWidths[i];
		}
		return w;
	}
	
	public Dimension getPreferredSize() {
		// The bounds used are those of the cell at the largest row and largest column found among
		// contents, possibly taken from different contents. For example, contents at (3,0) and
		// (0,2) use cell (3,2), and the result is in pixels.
		CellIndex max = new CellIndex();
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			if (index.row > max.row)
				max.row = index.row;
			if (index.column > max.column)
				max.column = index.column;
		}
		Rectangle r = getCellBounds(max.row, max.column);
		return new Dimension(r.x + r.width, r.y + r.height);
	}
	
	public void insertRows() {
		// MODE_COLUMN and MODE_ALL insert one row at the top. MODE_CELL inserts as many rows as
		// the selection has, above it, and MODE_ROW uses the current rowRange. This assignment
		// also changes rowRange itself.
		if (selectionMode == MODE_COLUMN || selectionMode == MODE_ALL) {
			rowRange.x = 0;
			rowRange.y = 0;
		} else if (selectionMode == MODE_CELL) {
			rowRange.x = selection.row;
			rowRange.y = selection.row + selection.rowCount - 1;
		}
		// Sizes change only when the insert point lies inside the array: [30,40,50] with range
		// 1..1 becomes [30,24,40,50].
		if (rowHeights.length > rowRange.x) {
			int[] rho = new int[rowHeights.length + rowRange.y - rowRange.x + 1];
			if (rowRange.x > 0)
				System.arraycopy(rowHeights, 0, rho, 0, rowRange.x);
			for (int i = rowRange.x; i <= rowRange.y; i++)
				rho[i] = DEFAULT_ROW_HEIGHT;
			System.arraycopy(rowHeights, rowRange.x, rho, rowRange.y + 1, rowHeights.length - rowRange.x);
			rowHeights = rho;
		}
		
		// A new map is built because keys change: contents at or below the insert point move down
		// by the inserted count.
		Iterator iter = cells.keySet().iterator();
		Map cels = new HashMap();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			if (index.row >= rowRange.x) {
				ElementModel cd = (ElementModel)cells.get(index);
				cd.row = cd.row + rowRange.y - rowRange.x + 1;
				cels.put(new CellIndex(cd.row, cd.column), cd);
			} else {
				cels.put(index, cells.get(index));
			}
		}
		cells = cels;
		
		// Spans starting at or below the insert point move down. Spans starting above it that
		// reach into it grow: a span at row 0 with rowCount 3 becomes rowCount 4 when one row is
		// inserted at row 1.
		Map spas = new HashMap();
		iter = spans.keySet().iterator();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			CellRange span = (CellRange)spans.get(index);
			if (index.row >= rowRange.x) {
				span.row = span.row + rowRange.y - rowRange.x + 1;
				spas.put(new CellIndex(span.row, span.column), span);
			} else {
				if (span.row + span.rowCount > rowRange.x)
					span.rowCount += rowRange.y - rowRange.x + 1;
				spas.put(index, spans.get(index));
			}
		}
		spans = spas;
		context.refresh();
	}

	public void insertColumns() {
		// Mirrors insertRows for columns, with MODE_ROW and MODE_ALL inserting one column at the
		// left.
		if (selectionMode == MODE_ROW || selectionMode == MODE_ALL) {
			columnRange.x = 0;
			columnRange.y = 0;
		} else if (selectionMode == MODE_CELL) {
			columnRange.x = selection.column;
			columnRange.y = selection.column + selection.columnCount - 1;
		}
		if (columnWidths.length > columnRange.x) {
			int[] rho = new int[columnWidths.length + columnRange.y - columnRange.x + 1];
			if (columnRange.x > 0)
				System.arraycopy(columnWidths, 0, rho, 0, columnRange.x);
			for (int i = columnRange.x; i <= columnRange.y; i++)
				rho[i] = DEFAULT_COLUMN_WIDTH;
			System.arraycopy(columnWidths, columnRange.x, rho, columnRange.y + 1, columnWidths.length - columnRange.x);
			columnWidths = rho;
		}
		
		Iterator iter = cells.keySet().iterator();
		Map cels = new HashMap();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			if (index.column >= columnRange.x) {
				ElementModel cd = (ElementModel)cells.get(index);
				cd.column = cd.column + columnRange.y - columnRange.x + 1;
				cels.put(new CellIndex(cd.row, cd.column), cd);
			} else {
				cels.put(index, cells.get(index));
			}
		}
		cells = cels;
		
		Map spas = new HashMap();
		iter = spans.keySet().iterator();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			CellRange span = (CellRange)spans.get(index);
			if (index.column >= columnRange.x) {
				span.column = span.column + columnRange.y - columnRange.x + 1;
				spas.put(new CellIndex(span.row, span.column), span);
			} else {
				if (span.column + span.columnCount > columnRange.x)
					span.columnCount += columnRange.y - columnRange.x + 1;
				spas.put(index, spans.get(index));
			}
		}
		spans = spas;
		context.refresh();
	}
	
	public Document getDocument() {
		return context.getDocument();
	}

	public void copySelection() {
		ClipboardUtil.copy(extractSelection());
	}
	
	/**
	 * Builds an element holding a table with copies of the selected cells.
	 * For MODE_ALL, MODE_ROW and MODE_COLUMN the range is limited by table content.
	 * For MODE_CELL the range is exactly as user selected no matter whether 
	 * it is related to empty cells or not.
	 */
	public ElementModel extractSelection() {
		// For MODE_ALL, MODE_ROW and MODE_COLUMN the selection field is replaced by a range
		// reaching the farthest content. For example, MODE_COLUMN over columns 2..3 with contents
		// down to row 5 gives CellRange(0,2,6,2). The mode itself is not changed.
		if (selectionMode == MODE_ALL) {
			Iterator iter = cells.keySet().iterator();
			CellRange sel = new CellRange(0, 0, 1, 1);
			while (iter.hasNext()) {
				CellIndex index = (CellIndex)iter.next();
				if (index.row + 1 > sel.rowCount)
					sel.rowCount = index.row + 1;
				if (index.column + 1 > sel.columnCount)
					sel.columnCount = index.column + 1;
			}
			selection = sel;
		} else if (selectionMode == MODE_COLUMN) {
			Iterator iter = cells.keySet().iterator();
			CellRange sel = new CellRange(0, columnRange.x, 1, columnRange.y - columnRange.x + 1);
			while (iter.hasNext()) {
				CellIndex index = (CellIndex)iter.next();
				if (index.column >= columnRange.x && index.column <= columnRange.y) {
					if (index.row + 1 > sel.rowCount)
						sel.rowCount = index.row + 1;
				}
			}
			selection = sel;
		} else if (selectionMode == MODE_ROW) {
			Iterator iter = cells.keySet().iterator();
			CellRange sel = new CellRange(rowRange.x, 0, rowRange.y - rowRange.x + 1, 1);
			while (iter.hasNext()) {
				CellIndex index = (CellIndex)iter.next();
				if (index.row >= rowRange.x && index.row <= rowRange.y) {
					if (index.column + 1 > sel.columnCount)
						sel.columnCount = index.column + 1;
				}
			}
			selection = sel;
		}
		TableData otbl = new TableData(table.source);
		Iterator iter = cells.keySet().iterator();
		while (iter.hasNext()) {
			CellIndex index = (CellIndex)iter.next();
			// Each content inside the range is copied through Serializer.copy, wrapped in a Cell
			// if needed, and rebased so the range's top-left becomes (0,0). A content whose copy
			// throws HgException is left out of the result.
			if (selection.containsIndex(index)) {
				try {
					ElementModel cd = (ElementModel)Serializer.copy(table.source, (ElementModel)cells.get(index));
					Cell ct;
					if (cd instanceof Cell) {
						ct = (Cell)cd;
					} else {
						ct = new Cell(table.source);
						ct.setContent(cd);
					}
					ct.row = index.row - selection.row;
					ct.column = index.column - selection.column;
					if (spans.containsKey(index)) {
						CellRange span = (CellRange)spans.get(index);
						ct.rowSpan = span.rowCount;
						ct.colSpan = span.columnCount;
					}
					otbl.children.add(ct);
				} catch (HgException he) {
				}
			}
		}
		// Row and column sizes are taken from the source rows and columns covered by the range, so
		// the copy keeps the original dimensions.
		StringBuffer rhs = new StringBuffer();
		otbl.height = 0;
		for (int i = 0; i < selection.rowCount; i++) {
			if (i > 0)
				rhs.append(",");
			otbl.height += rowHeightOf(i + selection.row);
			rhs.append(rowHeightOf(i + selection.row));
		}
		otbl.rowSizes = rhs.toString();
		
		rhs.setLength(0);
		otbl.width = 0;
		for (int i = 0; i < selection.columnCount; i++) {
			if (i > 0)
				rhs.append(",");
			otbl.width += columnWidthOf(i + selection.column);
			rhs.append(columnWidthOf(i + selection.column));
		}
		otbl.columnSizes = rhs.toString();
		otbl.layoutCache = null;
		// The copy is wrapped as element, then Layer, then table.
		ElementModel selected = new ElementModel(otbl.source);
		// The wrapper takes the copied table's size in units.
		selected.width = otbl.width;
		selected.height = otbl.height;
		Layer ctr = new Layer(otbl.source);
		ctr.children.add(otbl);
		selected.children.add(ctr);
		return selected;
	}
	
	
	public void setSpan(int row, int column, int height, int width) {
		// No overlap or bounds checks are made; the stored CellRange is a separate object, and any
		// content inside the new span other than at its origin is removed.
		CellRange span = new CellRange(row, column, height, width);
		spans.put(new CellIndex(row, column), new CellRange(row, column, height, width));
		for (int y = 0; y < span.rowCount; y++) {
			for (int x = 0; x < span.columnCount; x++) {
				if (y == 0 && x == 0)
					continue;
				cells.remove(new CellIndex(span.row + y, span.column + x));
			}
		}
		context.refresh();
	}
	
	public CellRange getSelection() {
		return selection;
	}
	
	public Rectangle getSelectionBounds() {
		// Spans from the top-left cell's bounds to the bottom-right cell's bounds, so a span with
		// its origin at the bottom-right widens the result.
		Rectangle r1= getCellBounds(selection.row, selection.column);
		Rectangle r2 = getCellBounds(selection.row + selection.rowCount - 1, selection.column + selection.columnCount - 1);
		return new Rectangle(r1.x, r1.y, r2.x + r2.width - r1.x, r2.y + r2.height - r1.y);
	}
	
	public Rectangle getCellBoundsAt(Point p) {
		// Because cellAt returns span origins, the bounds cover the whole merged area under the
		// point.
		CellIndex ci = cellAt(p);
		return getCellBounds(ci.row, ci.column);
	}
	
	public TableGrid getTableEditor() {
		return tableView;
	}
}
