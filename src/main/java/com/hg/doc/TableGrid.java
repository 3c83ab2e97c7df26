/*
 * Implements an editable table element: a grid of Cell models whose pixel row heights and column
 * widths sit in parallel arrays beside a cells[row][column] array. loadModel builds that state
 * from a TableData model's comma-separated size strings and child cells, and syncModel writes it
 * back in row-major order. A rectangular selection runs from anchorCell to cursorCell, both stored
 * as (x = column, y = row), and merge, split, insert, delete, fill, style, copy and paste all read
 * that range. A merged region keeps its size as rowSpan and colSpan on the top-left cell, and each
 * covered cell's mergedInto points back to that owner. In-place editing puts a child BaseElement
 * over one cell, and finishEditing copies its model back into the cell. Size changes go through
 * applyBounds and recalculateSizes, which rescale rows and columns to fill the component's inner
 * area.
 */
package com.hg.doc;

import com.hg.swing.InputDialogs;
import com.hg.swing.ExtensionFilter;
import com.hg.swing.Resource;
import com.hg.util.Colors;
import com.hg.util.ColumnNames;
import com.hg.util.Convert;
import com.hg.util.HgException;
import com.hg.util.Libraries;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class TableGrid extends BaseElement {

    /**
     * Pixel height of each row, index-aligned with the first dimension of cells; recalculateSizes
     * raises any entry below context.gridSize() to that value before scaling.
     */
    public int[] rowHeights;
    /**
     * Pixel width of each column, index-aligned with the second dimension of cells and with the
     * same minimum of one grid step.
     */
    public int[] columnWidths;
    /**
     * Indexed cells[row][column]. After loadModel no slot is null, and cells covered by a merge
     * stay in their slots with mergedInto set to the owning top-left cell.
     */
    public Cell[][] cells;
    /**
     * Non-null only while a cell is being edited; it is added as a Swing child and placed over
     * that cell's bounds.
     */
    private BaseElement cellEditor;
    /**
     * Copy of the source model's scale at the last load; paintComponent reloads the whole grid
     * from the model when the source's scale no longer matches it.
     */
    private double scale = 1.0;
    /**
     * Set by updateCursor when the pointer is near an inner column or row boundary; handleDrag and
     * handleRelease read it to choose between resizing and selecting.
     */
    private boolean resizing = false;
    /**
     * Start of the selection and insertion point for insert, paste, merge and applyComponent, as
     * (x = column, y = row); callers index it as cells[anchorCell.y][anchorCell.x].
     */
    public Point anchorCell = new Point(0, 0);
    /**
     * End of the selection; range loops run from anchorCell to cursorCell inclusive, so a cursor
     * left of or above the anchor gives an empty range.
     */
    private Point cursorCell = new Point(0, 0);
    private Cell editingCell = null;
    /**
     * Row count offered by promptInsertRows, replaced by the last count the user entered.
     */
    private int defaultRows = 2;
    /**
     * Column count offered by promptInsertColumns, replaced by the last count the user entered.
     */
    private int defaultColumns = 2;

    /**
     * All grid state is built from the model at once, so the size arrays and cells exist before
     * any paint, click or resize call.
     */
    public TableGrid(DocContext ctx, TableData model) {
        super(ctx, model);
        loadModel(model);
        acceptsFormat = false;
    }

    void loadModel(TableData model) {
        // normalize runs before the size strings are split; Convert.toInt gets 20 for rows and 60
        // for columns as its fallback values before the result goes through context.toPixels.
        model.normalize();
        this.model = model;
        scale = getSource().scale;
        // The number of comma-separated entries sets the grid's row and column counts; for example
        // rowSizes "20,20,30" gives three rows.
        String[] s1 = model.rowSizes.split(",");
        String[] s2 = model.columnSizes.split(",");
        rowHeights = new int[s1.length];
        columnWidths = new int[s2.length];
        for (int r = 0; r < rowHeights.length; r++) {
            rowHeights[r] = context.toPixels(Convert.toInt(s1[r], 20));
        }
        for (int c = 0; c < columnWidths.length; c++) {
            columnWidths[c] = context.toPixels(Convert.toInt(s2[c], 60));
        }
        cells = new Cell[rowHeights.length][columnWidths.length];
        // Each child cell goes to the slot named by its own row and column. One whose index lies
        // outside the grid is dropped, and a later child for the same slot replaces an earlier
        // one.
        for (int i = 0; i < model.children.size(); i++) {
            Cell cell = (Cell) model.children.get(i);
            if (cell.row >= 0 && cell.row < cells.length
                    && cell.column >= 0 && cell.column < cells[cell.row].length) {
                cells[cell.row][cell.column] = cell;
            }
        }
        // Any slot no child filled gets a fresh cell sized to its row and column, which is what
        // keeps every slot non-null.
        for (int r = 0; r < rowHeights.length; r++) {
            for (int c = 0; c < columnWidths.length; c++) {
                if (cells[r][c] == null) {
                    cells[r][c] = createCell(columnWidths[c], rowHeights[r]);
                }
            }
        }
        // Sizes are fitted to the component first; recalculateSizes ends in recomputeCellBounds,
        // which also renumbers each cell's row and column to its array position.
        recalculateSizes();
        // link every cell covered by a span to the cell that owns the span
        for (int r = 0; r < rowHeights.length; r++) {
            for (int c = 0; c < columnWidths.length; c++) {
                Cell cell = cells[r][c];
                // Only cells not already covered act as owners. The inner loop's (0,0) offset
                // points the owner at itself, which the assignment after the loops clears again.
                if (cell.mergedInto == null) {
                    if (cell.rowSpan > 1 || cell.colSpan > 1) {
                        for (int r2 = 0; r2 < cell.rowSpan; r2++) {
                            for (int c2 = 0; c2 < cell.colSpan; c2++) {
                                // Spans that run past the last row or column are cut at the grid.
                                if (r + r2 < rowHeights.length && c + c2 < columnWidths.length) {
                                    cells[r + r2][c + c2].mergedInto = cell;
                                }
                            }
                        }
                        // Restores the rule that an owner has mergedInto null; getCellAt and
                        // paintComponent both treat a null link as "this cell owns its area".
                        cell.mergedInto = null;
                    }
                }
            }
        }
        // the old selection may lie past the new grid (an imported sheet)
        resetSelection();
    }

    /**
     * Every new cell also gets a BaseElement registered with context.elements, and its model width
     * and height are set to the given pixel sizes.
     */
    private Cell createCell(int w, int h) {
        Cell cell = new Cell(model.source);
        context.elements.register(new BaseElement(context, cell));
        cell.width = w;
        cell.height = h;
        return cell;
    }

    /**
     * While something is dragged over the table, the cell under the pointer becomes the one-cell
     * selection so the drop target shows; over a merged area getCellAt returns the owner, so the
     * whole area is selected.
     */
    public void dragOver(DropTargetDragEvent event) {
        Cell cell = getCellAt(event.getLocation());
        if (cell != null) {
            selectCell(new Point(cell.column, cell.row));
            repaint();
        }
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // g2 is a child graphics inset by one grid step on each side, used for the table border
        // and the clip. Cells are drawn on g directly, at bounds shifted by the same step.
        g2 = (Graphics2D) g2.create(context.gridSize(), context.gridSize(),
                getWidth() - context.gridSize() * 2 + 1,
                getHeight() - context.gridSize() * 2 + 1);
        drawBorder(g2, new Rectangle(0, 0, getWidth() - context.gridSize()
                * 2, getHeight() - context.gridSize()
                * 2), context.gridSize());
        g2.scale(context.zoom(), context.zoom());
        Shape oldClip = model.applyClip(g2);
        // A change of the source scale since the last load rebuilds the whole grid from the model
        // before anything is drawn.
        if (getSource().scale != scale) {
            loadModel((TableData) model);
        }
        // The selection fill uses the look-and-feel's table selection colour, or light gray if it
        // has none, at alpha 128 so cell contents show through.
        Color selectionColor = UIManager
                .getColor("Table.selectionBackground");
        if (selectionColor == null) {
            selectionColor = Color.LIGHT_GRAY;
        }
        Color alphaSelected = new Color(selectionColor.getRed(),
                selectionColor.getGreen(), selectionColor.getBlue(), 128);
        for (int r = 0; r < rowHeights.length; r++) {
            for (int c = 0; c < columnWidths.length; c++) {
                // cellBounds is measured from the inner area, so one grid step is added to line it
                // up with the g2 inset.
                Rectangle bounds = cellBounds(r, c);
                bounds.setLocation(bounds.x + context.gridSize(),
                        bounds.y + context.gridSize());
                // The edited cell is skipped because cellEditor paints it, and covered cells are
                // skipped because their owner's bounds already span them.
                if (cells[r][c].equals(editingCell)) {
                } else if (cells[r][c].mergedInto == null) {
                    // An owner whose model width still equals its single column, or whose height
                    // still equals its single row, is refitted to the full span bounds; && binds
                    // tighter than ||, so either test alone triggers it.
                    if (cells[r][c].colSpan > 1
                            && cells[r][c].width == columnWidths[c]
                            || cells[r][c].rowSpan > 1
                            && cells[r][c].height == rowHeights[r]) {
                        cells[r][c].fitTo(cellBounds(r, c));
                    }
                    cells[r][c].prepare();
                    cells[r][c].source.scale = context.zoom();
                    if (cells[r][c].rotation == 0) {
                        Graphics2D g3 = (Graphics2D) g.create(bounds.x,
                                bounds.y,
                                bounds.width + 1, bounds.height + 1);
                        drawBorder(g3, bounds, context.gridSize());
                        g3.scale(context.zoom(), context.zoom());

                        // Text cells without all four borders are painted one pixel narrower and
                        // shorter, and the two increments after paint put the model size back, so
                        // the change never persists.
                        if (isPlainTextCell(cells[r][c])) {
                            cells[r][c].width -= 1;
                            cells[r][c].height -= 1;
                        }

                        cells[r][c].paint(g3);
                        // restore size
                        if (isPlainTextCell(cells[r][c])) {
                            cells[r][c].width += 1;
                            cells[r][c].height += 1;
                        }
                    } else {
                        // For rotated cells, size is the cell's diagonal rounded up; for example a
                        // 30 by 40 cell gives 50, so a 50 by 50 square centred on the cell holds
                        // the content at any angle.
                        int size = (int) Math.ceil(Math
                                .pow(Math.pow(bounds.width, 2)
                                + Math.pow(bounds.height, 2), 0.5));
                        Graphics2D g3 = (Graphics2D) g.create(
                                bounds.x - (size - bounds.width)
                                / 2,
                                bounds.y - (size - bounds.height)
                                / 2, size, size);
                        // The rotation turns about the square's centre, then the translation moves
                        // the origin to where the unrotated cell's top-left lies inside that
                        // square, (size - width) / 2 and (size - height) / 2 in.
                        g3.transform(AffineTransform
                                .getRotateInstance(Math
                                .toRadians(cells[r][c].rotation),
                                size / 2, size / 2));
                        g3.translate((size - bounds.width) / 2,
                                (size - bounds.height) / 2);
                        g3.scale(context.zoom(), context.zoom());
                        cells[r][c].paint(g3);
                    }
                    // A non-empty expandField draws a marker one grid step up and left of the
                    // cell: expandDirection 0 picks the "down" icon and any other value "right".
                    if (cells[r][c].expandField.length() > 0) {
                        g
                                .drawImage(
                                        Resource.getIcon(cells[r][c].expandDirection == 0 ? "down"
                                        : "right")
                                        .getImage(),
                                        bounds.x - context.gridSize(),
                                        bounds.y - context.gridSize(),
                                        null);
                    }
                    // Input cells show the icon TextFieldView.iconFor picks for their inputType at
                    // the cell's top-left; a null name draws nothing.
                    if (cells[r][c].getContent() instanceof TextElement) {
                        String type = TextFieldView
                                .iconFor(((TextElement) cells[r][c]
                                .getContent()).inputType);
                        if (type != null) {
                            g
                                    .drawImage(
                                    Resource.getIcon(type)
                                    .getImage(),
                                    bounds.x, bounds.y,
                                    null);
                        }
                    }
                    if (cells[r][c].selected) {
                        g.setColor(alphaSelected);
                        g.fillRect(bounds.x, bounds.y, bounds.width,
                                bounds.height);
                    }
                }
            }
        }
        // The editor is painted after all cells so it sits above the grid.
        if (cellEditor != null && editingCell != null) {
            Rectangle r = cellEditor.getBounds();
            cellEditor.paint(g.create(r.x, r.y, r.width, r.height));
        }
        // The clip is restored before the selection box is drawn, so the box may reach outside the
        // table's inner area.
        model.restoreClip(g2, oldClip);
        selectionBox.paintBox(g);
        // A corner badge: input mode shows the text field icon, otherwise a one-by-one grid shows
        // a table icon, and larger grids show none.
        if (((TableData) model).inputMode) {
            g.drawImage(Resource.getIcon("textfield").getImage(),
                    0, 0, null);
        } else if (columnWidths.length == 1 && rowHeights.length == 1) {
            g.drawImage(Resource.getIcon("table2").getImage(),
                    0, 0, null);
        }
        if (selected
                || highlighted) {
            drawSelection((Graphics2D) g);
        }
    }

    /**
     * True only for TextElement content whose borderFlags is not "1111"; any other content type
     * gives false.
     */
    private boolean isPlainTextCell(Cell c) {
        ElementModel m = c.getContent();
        if (m instanceof TextElement
                && !m.borderFlags.equals("1111")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the cell's rectangle in pixels from the table's inner origin: x and y start at
     * border width plus padding and add every earlier column or row, and width and height add the
     * spanned columns or rows, cut at the grid edge. With border 1, padding 2 and widths {60, 80,
     * 70}, column 1 with colSpan 2 gives x 63 and width 150.
     */
    public Rectangle cellBounds(int row, int column) {
        Rectangle r = new Rectangle();
        int x = (int) model.borderWidth + model.padding;
        int y = (int) model.borderWidth + model.padding;
        int w = 0;
        int h = 0;
        for (int i = 0; i < row; i++) {
            y += rowHeights[i];
        }
        for (int i = 0; i < column; i++) {
            x += columnWidths[i];
        }
        for (int i = 0; i < cells[row][column].rowSpan; i++) {
            if (row + i < rowHeights.length) {
                h += rowHeights[row + i];
            }
        }
        for (int i = 0; i < cells[row][column].colSpan; i++) {
            if (column + i < columnWidths.length) {
                w += columnWidths[column + i];
            }
        }
        r.setFrame(x, y, w, h);
        return r;
    }

    /**
     * Points within two grid steps of any edge of the component give null. Otherwise each axis
     * walks the sizes from the inner origin and takes the first row or column whose far edge lies
     * past the point; a point past the last one leaves -1 on that axis.
     */
    public CellIndex locateCell(Point p) {
        if (p.x <= context.gridSize() * 2 || p.y <= context.gridSize() * 2
                || p.x >= getWidth() - context.gridSize() * 2
                || p.y >= getHeight() - context.gridSize() * 2) {
            return null;
        }
        int rowIndex = -1;
        int columnIndex = -1;
        int y = context.gridSize()
                + (int) model.borderWidth + model.padding;
        // Example: gridSize 5, no border or padding, heights {20, 30}, point y 30: 5 + 20 = 25 is
        // not past 30, so y moves to 25, and 25 + 30 = 55 is, giving row 1.
        for (int r = 0; r < rowHeights.length; r++) {
            if (y + rowHeights[r] > p.y) {
                rowIndex = r;
                break;
            }
            y += rowHeights[r];
        }
        int x = context.gridSize()
                + (int) model.borderWidth + model.padding;
        for (int c = 0; c < columnWidths.length; c++) {
            if (x + columnWidths[c] > p.x) {
                columnIndex = c;
                break;
            }
            x += columnWidths[c];
        }
        return new CellIndex(rowIndex, columnIndex);
    }

    /**
     * A -1 axis from locateCell gives null, and a covered cell resolves to its owner, so callers
     * always act on the cell that holds the span.
     */
    public Cell getCellAt(Point p) {
        CellIndex cellIndex = locateCell(p);
        if (cellIndex == null || cellIndex.row < 0
                || cellIndex.column < 0) {
            return null;
        }
        return cells[cellIndex.row][cellIndex.column].mergedInto == null ? cells[cellIndex.row][cellIndex.column]
                : cells[cellIndex.row][cellIndex.column].mergedInto;
    }

    /**
     * Wraps the source in a new TableData and builds the grid from it through the other
     * constructor.
     */
    public TableGrid(DocContext ctx, SourceModel source) {
        this(ctx, new TableData(source));
    }

    /**
     * Moves anchor and cursor to (0,0) and then unmarks that cell, which is the state hasSelection
     * reports as no selection.
     */
    public void resetSelection() {
        selectCell(new Point(0, 0));
        cells[0][0].selected = false;
    }

    protected void setupListeners() {
        setLayout(null);
        setFocusable(true);
        // Gaining focus registers the event source with the context as the focused view; losing it
        // only repaints.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                context.setFocused((PageView) e
                        .getSource());
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
        selectionBox = new SelectionBox(TableGrid.this,
                false);
        // A single click selects the element if it is not yet selected, then the right button
        // opens the context menu and other buttons go to handleClick; a double click goes to
        // handleDoubleClick.
        addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 1) {
                    if (!selected) {
                        select(e);
                    }
                    if (e.getButton() == MouseEvent.BUTTON3) {
                        showContextMenu(e);
                    } else {
                        handleClick(e.getX(), e
                                .getY(), e);
                    }
                } else if (e.getClickCount() == 2) {
                    handleDoubleClick(e);
                }
            }

            public void mouseEntered(MouseEvent arg0) {
            }

            public void mouseExited(MouseEvent arg0) {
            }

            // Press and release ignore the right button, so it never starts or ends a resize or a
            // drag selection.
            public void mousePressed(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON3) {
                    handlePress(event.getX(), event
                            .getY(), event);
                }
            }

            public void mouseReleased(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON3) {
                    handleRelease(event.getX(), event
                            .getY(), event);
                }
            }
        });
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent event) {
                handleDrag(event.getX(), event.getY(),
                        event);
            }

            public void mouseMoved(MouseEvent e) {
                updateCursor(e);
            }
        });
        addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                handleKeyPressed(e);
            }

            public void keyReleased(KeyEvent e) {
            }

            public void keyTyped(KeyEvent e) {
                handleKeyTyped(e);
            }
        });
        // The table is its own drop target and its own drag-gesture listener, for copy or move
        // actions.
        new DropTarget(this, this);
        DragSource.getDefaultDragSource()
                .createDefaultDragGestureRecognizer(
                this, DnDConstants.ACTION_COPY_OR_MOVE,
                this);
    }

    protected void showContextMenu(MouseEvent event) {
        preparePopup(context.getPopupMenu(), 1);
        context.getPopupMenu().show(this, event.getX(),
                event.getY());
    }

    /**
     * Enter opens the editor on the anchor cell. Any other key typed without Ctrl or Alt, apart
     * from Tab, Escape, Backspace and Delete, also opens it and passes the key on, so typing
     * straight into a selected cell starts the edit with that character.
     */
    protected void handleKeyTyped(KeyEvent e) {
        char key = e.getKeyChar();
        if (key == KeyEvent.VK_ENTER) {
            startEditing();
        } else if (key != KeyEvent.VK_TAB && !e.isControlDown()
                && !e.isAltDown() && key != KeyEvent.VK_ESCAPE
                && key != KeyEvent.VK_BACK_SPACE && key != KeyEvent.VK_DELETE) {
            startEditing();
            // acceptsSelection is read before the key is passed on; when it is false the editor is
            // attached to context.keyTarget so later keys go to it.
            boolean accepting = cellEditor.acceptsSelection();
            cellEditor.handleKeyTyped(e);
            if (!accepting) {
                context.keyTarget.attach(cellEditor);
            }
        }
    }

    /**
     * Edits the cell at the anchor position itself, indexed [y][x], without resolving a merge
     * owner.
     */
    public void startEditing() {
        startCellEditing(cells[anchorCell.y][anchorCell.x]);
    }

    protected void updateCursor(MouseEvent e) {
        // mousePoint is updated on every move, so it holds the last hover point until handlePress
        // replaces it with the press point.
        mousePoint = new Point(e.getX(), e
                .getY());
        super.updateCursor(e);
        // resizing is cleared on every move and set again only if this position is on a boundary.
        resizing = false;
        // Only when the base class chose the text cursor does the table add a tooltip of
        // ColumnNames.letter for the zero-based column followed by the one-based row number, and
        // test for boundaries.
        if (getCursor().equals(
                Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
            CellIndex cellIndex = locateCell(mousePoint);
            if (cellIndex != null && cellIndex.row >= 0
                    && cellIndex.column >= 0) {
                String tip = ColumnNames.letter(cellIndex.column)
                        + (cellIndex.row + 1);
                setToolTipText(tip);
            }
            int x = context.gridSize()
                    + (int) model.borderWidth + model.padding;
            boolean found = false;
            // Only inner boundaries are tested, since both loops stop before the last column or
            // row, each within one grid step on either side; when a column and a row boundary are
            // both near, the column wins.
            for (int c = 0; c < columnWidths.length - 1; c++) {
                x += columnWidths[c];
                if (e.getX() >= x - context.gridSize()
                        && e.getX() < x + context.gridSize()) {
                    setCursor(Cursor
                            .getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    resizing = true;
                    found = true;
                    break;
                }
            }
            if (!found) {
                int y = context.gridSize()
                        + (int) model.borderWidth + model.padding;
                for (int r = 0; r < rowHeights.length - 1; r++) {
                    y += rowHeights[r];
                    if (e.getY() >= y - context.gridSize()
                            && e.getY() < y + context.gridSize()) {
                        setCursor(Cursor
                                .getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
                        resizing = true;
                        return;
                    }
                }
            }
        }
    }

    protected void handleDrag(int x, int y, MouseEvent event) {
        dragPoint = new Point(x, y);
        // While resizing, the selection box becomes a guide: a zero-width vertical line at x for a
        // column, a zero-height horizontal line at y for a row, or a rectangle from the top-left
        // inset to the pointer for the NW cursor.
        if (resizing) {
            if (getCursor().equals(
                    Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR))) {
                selectionBox.setActive(true);
                selectionBox.setBounds(context.gridSize(),
                        context.gridSize(), x - context.gridSize(), y - context.gridSize());
            } else if (getCursor().equals(
                    Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
                selectionBox.setActive(true);
                selectionBox.setBounds(x, context.gridSize(), 0, getHeight() - context.gridSize()
                        * 2);
            } else if (getCursor().equals(
                    Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
                selectionBox.setActive(true);
                selectionBox.setBounds(context.gridSize(), y, getWidth() - context.gridSize()
                        * 2, 0);
            }
        } else if (getCursor().equals(
                Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))
                || getCursor().equals(
                context.tool.cursor)) {
            // The press point and the current point are sorted into top-left and bottom-right
            // corners, so dragging up or left selects the same range as dragging down or right.
            Point tl = new Point(mousePoint.x < x ? mousePoint.x : x,
                    mousePoint.y < y ? mousePoint.y : y);
            Point br = new Point(tl.x
                    + Math.abs(mousePoint.x - x), tl.y
                    + Math.abs(mousePoint.y - y));
            Cell tlCell = getCellAt(tl);
            Cell brCell = getCellAt(br);
            if (tlCell != null && brCell != null) {
                Point p1 = new Point(tlCell.column, tlCell.row);
                Point p2 = new Point(brCell.column, brCell.row);
                // The bottom-right cell's span is added so a merged cell at the far corner lies
                // fully inside the range; a cell at row 3 with rowSpan 2 puts the cursor on row 4.
                if (brCell.rowSpan > 1) {
                    p2.y += brCell.rowSpan - 1;
                }
                if (brCell.colSpan > 1) {
                    p2.x += brCell.colSpan - 1;
                }
                setSelection(p1, p2);
            }
        } else {
            // Any other cursor hands the drag to dragSelection, with Ctrl passed through.
            dragSelection(true, event.isControlDown());
        }
        repaint();
    }

    /**
     * Keeps both points by reference and marks every cell inside the inclusive rectangle p1..p2 as
     * selected, clearing the flag on every other cell; a p2 left of or above p1 marks none.
     */
    private void setSelection(Point p1, Point p2) {
        anchorCell = p1;
        cursorCell = p2;
        for (int r = 0; r < rowHeights.length; r++) {
            for (int c = 0; c < columnWidths.length; c++) {
                cells[r][c].selected = r >= p1.y
                        && r <= p2.y && c >= p1.x
                        && c <= p2.x;
            }
        }
    }

    /**
     * A one-cell selection; the cursor gets its own Point, so later in-place changes to one of
     * them do not move the other.
     */
    private void selectCell(Point p) {
        setSelection(p, new Point(p.x, p.y));
    }

    public boolean acceptsSelection() {
        return true;
    }

    /**
     * Records the press point that drag, boundary tests and release compare against. A press while
     * a cell is being edited ends that edit and takes focus back.
     */
    protected void handlePress(int x, int y, MouseEvent event) {
        mousePoint = new Point(x, y);
        requestFocus();
        if (isOnPage()) {
            ((PageView) getParent()).setActiveElement(this);
        }

        if (!selected) {
            select(event);
        }
        if (editingCell != null) {
            finishEditing();
            requestFocus();
        }
    }

    /**
     * Content other than a plain cell is copied out of the editor, detached from its owner and set
     * as the cell's content; a plain cell is synced in place. The editor then leaves the Swing
     * children but is added to childElements, and both edit fields are cleared.
     */
    protected void finishEditing() {
        if (editingCell != null) {
            if (!editingCell.typeName.equals("cell")) {
                ElementModel m = (ElementModel) cellEditor.syncModel();
                m.owner = null;
                cells[editingCell.row][editingCell.column]
                        .setContent(m);
            } else {
                cellEditor.syncModel();
            }

            remove(cellEditor);
            childElements.add(cellEditor);
            cellEditor = null;
            editingCell = null;
        }
    }

    /**
     * If another cell is already being edited, that edit is finished before the new cell opens.
     */
    private void startCellEditing(Cell cell) {
        // Calling again for the cell already being edited skips building a new editor and only
        // places it, focuses it and reselects the cell.
        if (editingCell != cell) {
            if (editingCell != null) {
                finishEditing();
            }
            // Tested again because finishEditing clears editingCell; a new editor is built only
            // when no edit is open.
            if (editingCell == null) {
                editingCell = cell;
                cellEditor = BaseElement.create(context,
                        editingCell.getContent());
                // A left click on the editor ends the edit when it lands outside handles[8] or
                // inside actionArea, then the table takes focus back and repaints.
                cellEditor.addMouseListener(new MouseListener() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getButton() == MouseEvent.BUTTON1
                                && (!cellEditor.handles[8]
                                .contains(e.getX(),
                                e
                                .getY()) || cellEditor.actionArea
                                .contains(e.getX(),
                                e.getY()))) {
                            finishEditing();
                            requestFocus();
                            repaint();
                        }
                    }

                    public void mouseEntered(MouseEvent arg0) {
                    }

                    public void mouseExited(MouseEvent arg0) {
                    }

                    public void mousePressed(MouseEvent arg0) {
                    }

                    public void mouseReleased(MouseEvent arg0) {
                    }
                });
                cellEditor.draggable = false;
                // childElements is emptied so the editor is the only child element while the edit
                // lasts.
                childElements.clear();
                childElements.add(cellEditor);
                add(cellEditor);
            }
        }
        // The editor gets the cell's span bounds, widened and heightened by two grid steps.
        Rectangle rect = cellBounds(cell.row, cell.column);
        rect.width += context.gridSize() * 2;
        rect.height += context.gridSize() * 2;
        cellEditor.setBounds(rect);

        cellEditor.requestFocus();
        context.setFocused(cellEditor);
        selectCell(new Point(cell.column, cell.row));
    }

    /**
     * Does nothing for tables.
     */
    public void splitAtPage(int pageHeight, int y, int clipHeight, boolean vEdge) {
    }

    /**
     * Double clicks open the editor only with the text cursor, on the owner of the cell under the
     * pointer.
     */
    protected void handleDoubleClick(MouseEvent e) {
        if (getCursor().equals(
                Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR))) {
            Cell cell = getCellAt(new Point(e.getX(), e.getY()));
            if (cell != null) {
                startCellEditing(cell);
            }
        }
    }

    protected void handleRelease(int x, int y, MouseEvent event) {
        dragPoint = new Point(x, y);
        Point location = null;
        // Mode 0 ends selections and resizes; any other mode puts the current painter's model into
        // the released cell, keeping that cell's background and border flags.
        if (context.getMode() == 0) {
            if (!resizing) {
                // For a container without Ctrl, each child fully inside the selection box has its
                // selected state toggled, and the first child that becomes selected is made the
                // context's current element; without Shift, children outside the box are
                // deselected. The local selected shadows the field.
                if (isContainer() && !event.isControlDown()) {
                    boolean selected = true;
                    for (int p = 0; p < childElements.size(); p++) {
                        BaseElement element = (BaseElement) childElements
                                .get(p);
                        if (selectionBox.getBounds().contains(
                                element.getBounds())) {
                            if (selected && !element.selected) {
                                context.elements.setCurrent(element);
                                selected = false;
                            }
                            element.selected = !element.selected;
                            element.repaint();
                        } else if (!event.isShiftDown()) {
                            if (element.selected) {
                                element.selected = false;
                                element.repaint();
                            }
                        }
                    }
                    location = null;
                    context.tool.reset();
                } else {
                    dragSelection(false, event.isControlDown());
                    context.refresh();
                }
            } else if (getCursor().equals(
                    Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR))) {
                int x2 = context.gridSize()
                        + (int) model.borderWidth + model.padding;
                for (int c = 0; c < columnWidths.length; c++) {
                    x2 += columnWidths[c];
                    if (mousePoint.x < x2 - context.gridSize()
                            || mousePoint.x >= x2
                            + context.gridSize()) {
                        continue;
                    }
                    int oldw = columnWidths[c];
                    if (columnWidths[c] + dragPoint.x - mousePoint.x > context.gridSize()) {
                        columnWidths[c] += dragPoint.x - mousePoint.x;
                        columnWidths[c] = (columnWidths[c] / context.gridSize())
                                * context.gridSize();
                    } else {
                        columnWidths[c] = context.gridSize();
                    }
                    // An inner column takes its change out of its right neighbour, so the table
                    // keeps its width: widening 60 to 70 shrinks the neighbour by 10. The last
                    // column instead grows or shrinks the whole component by its change.
                    if (c < columnWidths.length - 1) {
                        columnWidths[c + 1] -= columnWidths[c] - oldw;
                        // grow the table when the next column would get too narrow
                        if (columnWidths[c + 1] < context.gridSize()) {
                            int diffx = context.gridSize()
                                    - columnWidths[c + 1];
                            columnWidths[c + 1] = context.gridSize();
                            applyBounds(getX(), getY(), getWidth()
                                    + diffx, getHeight(), true);
                        } else {
                            recalculateSizes();
                        }
                    } else {
                        applyBounds(getX(), getY(), getWidth()
                                + columnWidths[c] - oldw, getHeight(), true);
                    }
                    break;
                }
                context.refresh();
            } else if (getCursor().equals(
                    Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR))) {
                // Rows use the same rounding and minimum but take nothing from the next row; the
                // whole component grows or shrinks by the change.
                int y2 = context.gridSize()
                        + (int) model.borderWidth + model.padding;
                for (int r = 0; r < rowHeights.length; r++) {
                    y2 += rowHeights[r];
                    if (mousePoint.y < y2 - context.gridSize()
                            || mousePoint.y >= y2
                            + context.gridSize()) {
                        continue;
                    }
                    int oldh = rowHeights[r];
                    if (rowHeights[r] + dragPoint.y - mousePoint.y > context.gridSize()) {
                        rowHeights[r] += dragPoint.y - mousePoint.y;
                        rowHeights[r] = (rowHeights[r] / context.gridSize())
                                * context.gridSize();
                    } else {
                        rowHeights[r] = context.gridSize();
                    }
                    applyBounds(getX(), getY(), getWidth(), getHeight()
                            + rowHeights[r] - oldh, true);
                    break;
                }
                context.refresh();
            }
        } else {
            // getPainterSource's synced model becomes the cell's new content, with the cell's
            // background and borderFlags copied onto it first.
            Cell cell = getCellAt(event.getPoint());
            if (cell != null) {
                ElementModel model = (ElementModel) getPainterSource().syncModel();
                model.background = cell.background;
                model.borderFlags = cell.borderFlags;
                cell.setContent(model);
            }
        }
        selectionBox.setActive(false);
        repaint();
    }

    /**
     * Sizes are written back through context.toUnits as comma-separated lists, and the model's
     * children are rebuilt in row-major order from the cell objects themselves, so model and grid
     * hold the same Cell instances.
     */
    public Serializer syncModel() {
        model.children.clear();
        StringBuffer s = new StringBuffer();
        for (int r = 0; r < rowHeights.length; r++) {
            if (s.length() > 0) {
                s.append(",");
            }
            s.append(context.toUnits(rowHeights[r]));
        }
        ((TableData) model).rowSizes = s
                .toString();
        s.setLength(0);
        for (int c = 0; c < columnWidths.length; c++) {
            if (s.length() > 0) {
                s.append(",");
            }
            s.append(context.toUnits(columnWidths[c]));
        }
        ((TableData) model).columnSizes = s
                .toString();
        for (int r = 0; r < rowHeights.length; r++) {
            for (int c = 0; c < columnWidths.length; c++) {
                Cell cell = cells[r][c];
                model.children.add(cell);
            }
        }
        return model;
    }

    /**
     * Renumbers each cell's row and column to its array position and sets its frame in model
     * units: x and y add the earlier columns and rows, and width and height add the spanned sizes
     * cut at the grid edge. Other methods index the arrays by a cell's stored row and column, so
     * this must run after cells move.
     */
    private void recomputeCellBounds() {
        int y = 0;
        int x = 0;
        int w = 0;
        int h = 0;
        for (int r = 0; r < rowHeights.length; r++) {
            x = 0;
            for (int c = 0; c < columnWidths.length; c++) {
                Cell cell = cells[r][c];
                cell.row = r;
                cell.column = c;
                w = 0;
                h = 0;
                for (int i = 0; i < cell.colSpan; i++) {
                    if (i + c < columnWidths.length) {
                        w += context.toUnits(columnWidths[i + c]);
                    }
                }
                for (int i = 0; i < cell.rowSpan; i++) {
                    if (i + r < rowHeights.length) {
                        h += context.toUnits(rowHeights[i + r]);
                    }
                }
                cell.setFrame(x, y, w, h);
                x += context.toUnits(columnWidths[c]);
            }
            y += context.toUnits(rowHeights[r]);
        }
    }

    /**
     * Splits when the anchor cell owns a span and merges the selection otherwise, so one command
     * toggles.
     */
    public void mergeOrSplitSelection() {
        Cell cell = cells[anchorCell.y][anchorCell.x];
        if (cell.rowSpan > 1 || cell.colSpan > 1) {
            splitMergedCells();
        } else {
            mergeSelection();
        }
    }

    public void mergeSelection() {
        // Needs a range of more than one cell. Every cell in it, anchor included, points at the
        // anchor cell, and then the anchor's own link is cleared and its span set; anchor (1,1)
        // and cursor (3,2) as (x,y) give rowSpan 2 and colSpan 3.
        if (cursorCell.x > anchorCell.x || cursorCell.y > anchorCell.y) {
            Cell targetCell = cells[anchorCell.y][anchorCell.x];
            for (int r = anchorCell.y; r <= cursorCell.y; r++) {
                for (int c = anchorCell.x; c <= cursorCell.x; c++) {
                    cells[r][c].mergedInto = targetCell;
                }
            }
            targetCell.mergedInto = null;
            targetCell.rowSpan = cursorCell.y - anchorCell.y + 1;
            targetCell.colSpan = cursorCell.x - anchorCell.x + 1;
            recomputeCellBounds();
        }
        repaint();
    }

    /**
     * Arguments are rows and columns, stored as (column,row) points. The range is swapped in only
     * for the merge, and the old anchor and cursor objects are put back after it.
     */
    public void selectRange(int r1, int c1, int r2, int c2) {
        Point oldAnchor = anchorCell;
        Point oldCursor = cursorCell;
        anchorCell = new Point(c1, r1);
        cursorCell = new Point(c2, r2);
        mergeSelection();
        anchorCell = oldAnchor;
        cursorCell = oldCursor;
    }

    /**
     * Clears mergedInto over the anchor cell's span, measured from the cell's stored row and
     * column, and empties expandField on every covered cell but the owner. An index past the grid
     * throws inside the try and that cell is skipped.
     */
    public void splitMergedCells() {
        Cell cell = cells[anchorCell.y][anchorCell.x];

        for (int r = 0; r < cell.rowSpan; r++) {
            for (int c = 0; c < cell.colSpan; c++) {
                try {
                    cells[cell.row + r][cell.column + c].mergedInto = null;
                    if (r > 0 || c > 0) {
                        cells[cell.row + r][cell.column + c].expandField = "";
                    }
                } catch (Exception e) {
                }
            }
        }
        cell.rowSpan = 1;
        cell.colSpan = 1;
        recomputeCellBounds();
        repaint();
    }

    /**
     * Inserts one row at the anchor row through insertRows, moving the anchor row down.
     */
    public void insertRowBelow() {
        insertRows(1);
    }

    /**
     * New rows go in at anchorCell.y, pushing the anchor row and everything below it down. A span
     * that starts above the anchor row and reaches into it grows, once, by the number of inserted
     * rows.
     */
    private void insertRows(int rows) {
        // A count of zero or less leaves the grid as it is.
        if (rows > 0) {
            // The anchor can equal the row count when ensureRows appends; there is then no anchor
            // row to check for spans.
            if (anchorCell.y < cells.length) {
                for (int i = 0; i < cells[anchorCell.y].length; i++) {
                    Cell owner = cells[anchorCell.y][i].mergedInto;
                    // each span grows once, and only when it starts above the anchor row
                    if (owner != null && owner.row < anchorCell.y
                            && (i == 0 || cells[anchorCell.y][i - 1].mergedInto != owner)) {
                        owner.rowSpan += rows;
                    }
                }
            }
            // Every existing Cell object is kept, and rows from the anchor down shift by the
            // count: with 4 rows, anchor 1 and 2 inserted, old rows 1 to 3 move to 3 to 5 and
            // slots 1 and 2 get new cells.
            Cell[][] newCells = new Cell[cells.length + rows][cells[0].length];
            System.arraycopy(cells, 0, newCells, 0, anchorCell.y);
            System.arraycopy(cells, anchorCell.y, newCells,
                    anchorCell.y + rows, cells.length - anchorCell.y);
            int[] newRowHeights = new int[rowHeights.length + rows];
            System.arraycopy(rowHeights, 0, newRowHeights, 0,
                    anchorCell.y);
            System.arraycopy(rowHeights, anchorCell.y, newRowHeights,
                    anchorCell.y + rows, cells.length - anchorCell.y);
            cells = newCells;
            rowHeights = newRowHeights;
            for (int i = 0; i < rows; i++) {
                rowHeights[anchorCell.y + i] = defaultRowHeight();
                for (int c = 0; c < columnWidths.length; c++) {
                    cells[anchorCell.y
                            + i][c] = createCell(
                            columnWidths[c],
                            rowHeights[anchorCell.y + i]);
                }
            }
            // Links are rebuilt from the span fields, so cells of a new row inside a grown span
            // point at their owner.
            relinkMergedCells();
            // The component grows by the inserted height, and with autofixing on, applyBounds
            // rescales all rows through recalculateSizes instead of giving the change to one edge
            // row.
            applyBounds(getX(), getY(), getWidth(), getHeight()
                    + defaultRowHeight() * rows, true);
        }
    }

    /**
     * Moves the anchor down one for the call, so the new row goes under the anchor row, then moves
     * it back.
     */
    public void insertRowAfterSelection() {
        anchorCell.y++;
        insertRowBelow();
        anchorCell.y--;
    }

    /**
     * Moves the anchor right one for the call, so the new column goes right of the anchor column,
     * then moves it back.
     */
    public void insertColumnAfterSelection() {
        anchorCell.x++;
        insertColumn();
        anchorCell.x--;
    }

    public void promptInsertRows() {
        int result = InputDialogs.askInt(this, "插入行数", defaultRows);
        // askInt returns Integer.MIN_VALUE on cancel. Zero or negative counts get past this
        // check but are ignored by insertRows, and they are still kept as the new default.
        if (result > Integer.MIN_VALUE) {
            insertRows(result);
            defaultRows = result;
        }
    }

    /**
     * Inserts one column at the anchor column, moving the anchor column right.
     */
    public void insertColumn() {
        insertColumns(1);
    }

    public void promptInsertColumns() {
        int result = InputDialogs.askInt(this, "插入列数", defaultColumns);
        // Same rule as promptInsertRows: only the cancel value Integer.MIN_VALUE is skipped, and
        // any other count becomes the new default.
        if (result > Integer.MIN_VALUE) {
            insertColumns(result);
            defaultColumns = result;
        }
    }

    /**
     * Works like insertRows, but for columns: a span that starts left of the anchor column and
     * reaches into it grows, once, by cols.
     */
    private void insertColumns(int cols) {
        if (cols > 0) {
            for (int r = 0; r < cells.length; r++) {
                // A row whose length equals the anchor, which happens when columns are appended,
                // has no anchor cell to check. The check on the row above counts each span once,
                // because a span's covered rows are consecutive.
                Cell owner = anchorCell.x < cells[r].length ? cells[r][anchorCell.x].mergedInto : null;
                if (owner != null && owner.column < anchorCell.x
                        && (r == 0 || cells[r - 1][anchorCell.x].mergedInto != owner)) {
                    owner.colSpan += cols;
                }
            }
            for (int i = 0; i < cells.length; i++) {
                Cell[] rowCells = cells[i];
                Cell[] newRowCells = new Cell[rowCells.length + cols];
                System.arraycopy(rowCells, 0, newRowCells, 0,
                        anchorCell.x);
                System.arraycopy(rowCells, anchorCell.x, newRowCells,
                        anchorCell.x + cols, rowCells.length - anchorCell.x);
                for (int c = 0; c < cols; c++) {
                    // New cells get the default column width and their row's current height.
                    newRowCells[anchorCell.x + c] = createCell(
                            defaultColumnWidth(), rowHeights[i]);
                }
                cells[i] = newRowCells;
            }
            int[] newWidths = new int[columnWidths.length + cols];
            System.arraycopy(columnWidths, 0, newWidths, 0,
                    anchorCell.x);
            System.arraycopy(columnWidths, anchorCell.x, newWidths,
                    anchorCell.x + cols, columnWidths.length - anchorCell.x);
            columnWidths = newWidths;
            for (int c = 0; c < cols; c++) {
                columnWidths[anchorCell.x + c] = defaultColumnWidth();
            }
            relinkMergedCells();
            applyBounds(getX(), getY(), getWidth()
                    + defaultColumnWidth() * cols, getHeight(), true);
        }
    }

    /**
     * Width of the context's default cell size, used for new columns and for how far the component
     * grows.
     */
    private int defaultColumnWidth() {
        return context.getDefaultCellSize().width;
    }

    /**
     * Height of the context's default cell size, used for new rows and for how far the component
     * grows.
     */
    private int defaultRowHeight() {
        return context.getDefaultCellSize().height;
    }

    public void deleteRows() {
        int oldHeight;
        // Removes rows anchorCell.y through cursorCell.y; spans are adjusted first, checking every
        // cell in the rows up to the last deleted one.
        for (int r = 0; r <= cursorCell.y; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                // A span starting above the range and reaching into it is shortened. If it runs
                // past the range it loses the range's row count, otherwise it ends just above the
                // anchor row: an owner at row 1 with rowSpan 4 and range rows 2 to 3 ends at 4,
                // past 3, so rowSpan becomes 2.
                if (cells[r][c].row < anchorCell.y
                        && cells[r][c].row
                        + cells[r][c].rowSpan - 1 >= anchorCell.y) {
                    // span from above
                    if (cells[r][c].row
                            + cells[r][c].rowSpan - 1 > cursorCell.y) {
                        cells[r][c].rowSpan -= (cursorCell.y
                                - anchorCell.y + 1);
                    } else {
                        cells[r][c].rowSpan = anchorCell.y
                                - cells[r][c].row;
                    }
                } else if (cells[r][c].row >= anchorCell.y
                        && cells[r][c].row
                        + cells[r][c].rowSpan - 1 > cursorCell.y) {
                    // span below
                    Cell cell = cells[r][c];
                    for (int i = 0; i < cell.rowSpan; i++) {
                        if (r + i >= cells.length) {
                            break;
                        }
                        for (int k = 0; k < cell.colSpan; k++) {
                            if (c + k >= cells[r + i].length) {
                                break;
                            }
                            cells[r + i][c + k].mergedInto = null;
                        }
                    }
                }
            }
        }
        // The new arrays drop the range: with 6 rows and range 2 to 3, rows 0 and 1 stay and old
        // rows 4 and 5 become 2 and 3.
        Cell[][] newCells = new Cell[cells.length
                - (cursorCell.y - anchorCell.y) - 1][cells[0].length];
        System.arraycopy(cells, 0, newCells, 0, anchorCell.y);
        System.arraycopy(cells, cursorCell.y + 1, newCells,
                anchorCell.y, cells.length - cursorCell.y - 1);
        int[] newRowHeights = new int[cells.length
                - (cursorCell.y - anchorCell.y) - 1];
        System.arraycopy(rowHeights, 0, newRowHeights, 0,
                anchorCell.y);
        // The component's target height is its current height minus the heights of the removed
        // rows.
        oldHeight = getHeight();
        for (int i = anchorCell.y; i <= cursorCell.y; i++) {
            oldHeight -= rowHeights[i];
        }
        System.arraycopy(rowHeights, cursorCell.y + 1, newRowHeights,
                anchorCell.y, cells.length - cursorCell.y - 1);
        cells = newCells;
        rowHeights = newRowHeights;
        // Deleting every row leaves one default-height row of new cells, and the target height
        // becomes that row's height.
        if (cells.length == 0) {
            rowHeights = new int[]{
                        defaultRowHeight()
                    };
            cells = new Cell[1][columnWidths.length];
            for (int i = 0; i < columnWidths.length; i++) {
                cells[0][i] = createCell(columnWidths[i],
                        defaultRowHeight());
            }
            oldHeight = rowHeights[0];
        }
        // The selection collapses to the anchor, which now names the row that followed the deleted
        // range.
        cursorCell.setLocation(anchorCell);
        applyBounds(getX(), getY(), getWidth(), oldHeight, true);
    }

    /**
     * Rebuilds covered-cell links from each owner's spans: rows after the first in a multi-row
     * span point at the owner across its columns, and later cells in the owner's own row point at
     * it for a multi-column span. Links outside any span are left as they are, and an owner is
     * never linked to itself here.
     */
    private void relinkMergedCells() {
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c].rowSpan > 1) {
                    for (int i = 1; i < cells[r][c].rowSpan; i++) {
                        if (r + i < cells.length) {
                            for (int k = 0; k < cells[r][c].colSpan && c + k < cells[r].length; k++) {
                                cells[r + i][c + k].mergedInto = cells[r][c];
                            }
                        }
                    }
                }
                if (cells[r][c].colSpan > 1) {
                    for (int i = 1; i < cells[r][c].colSpan; i++) {
                        if (c + i < cells[r].length) {
                            cells[r][c + i].mergedInto = cells[r][c];
                        }
                    }
                }
            }
        }
    }

    public void deleteColumns() {
        // Column counterpart of deleteRows: every row is checked, but only columns up to
        // cursorCell.x, for spans from the left that get shortened and spans to the right that get
        // dissolved.
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c <= cursorCell.x; c++) {
                if (cells[r][c].column < anchorCell.x
                        && cells[r][c].column
                        + cells[r][c].colSpan - 1 >= anchorCell.x) {
                    // span from the left
                    if (cells[r][c].column
                            + cells[r][c].colSpan - 1 > cursorCell.x) {
                        cells[r][c].colSpan -= (cursorCell.x
                                - anchorCell.x + 1);
                    } else {
                        cells[r][c].colSpan = anchorCell.x
                                - cells[r][c].column;
                    }
                } else if (cells[r][c].column >= anchorCell.x
                        && cells[r][c].column
                        + cells[r][c].colSpan - 1 > cursorCell.x) {
                    // span to the right
                    Cell cell = cells[r][c];
                    for (int i = 0; i < cell.rowSpan; i++) {
                        if (r + i >= cells.length) {
                            break;
                        }
                        for (int k = 0; k < cell.colSpan; k++) {
                            if (c + k >= cells[r + i].length) {
                                break;
                            }
                            cells[r + i][c + k].mergedInto = null;
                        }
                    }
                }
            }
        }
        // The target width is the current width minus the removed columns, and the range is then
        // cut out of each row array and out of columnWidths.
        int oldx = getWidth();
        for (int i = anchorCell.x; i <= cursorCell.x; i++) {
            oldx -= columnWidths[i];
        }
        for (int i = 0; i < cells.length; i++) {
            Cell[] rowCells = cells[i];
            Cell[] newRowCells = new Cell[rowCells.length
                    - (cursorCell.x - anchorCell.x) - 1];
            System.arraycopy(rowCells, 0, newRowCells, 0,
                    anchorCell.x);
            System.arraycopy(rowCells, cursorCell.x + 1,
                    newRowCells, anchorCell.x, rowCells.length
                    - cursorCell.x - 1);
            cells[i] = newRowCells;
        }
        int[] newWidths = new int[columnWidths.length
                - (cursorCell.x - anchorCell.x) - 1];
        System.arraycopy(columnWidths, 0, newWidths, 0,
                anchorCell.x);
        System.arraycopy(columnWidths, cursorCell.x + 1, newWidths,
                anchorCell.x, columnWidths.length - cursorCell.x - 1);
        columnWidths = newWidths;
        // Deleting every column leaves one default-width column of new cells in each row, and the
        // target width becomes that column's width.
        if (cells[0].length == 0) {
            columnWidths = new int[]{
                        defaultColumnWidth()
                    };
            for (int i = 0; i < cells.length; i++) {
                cells[i] = new Cell[]{
                            createCell(
                            defaultColumnWidth(),
                            rowHeights[i])
                        };
            }
            oldx = columnWidths[0];
        }
        cursorCell.setLocation(anchorCell);
        applyBounds(getX(), getY(), oldx, getHeight(), true);
    }

    /**
     * Writes text into the content of the given cell; any exception, including an index outside
     * the grid, is caught and ignored.
     */
    public void setCellValue(int row, int col, String v) {
        try {
            ElementModel.setText(cells[row][col].getContent(), v);
        } catch (Exception e) {
        }
    }

    /**
     * Finds the first cell in row-major order with the given id and wraps it in a new CellView on
     * each call; null when none matches.
     */
    public BaseElement findCell(String cid) {
        for (int r = 0; r < rowHeights.length; r++) {
            for (int c = 0; c < columnWidths.length; c++) {
                Cell cell = cells[r][c];
                if (cell.id.equals(cid)) {
                    return new CellView(context, cell);
                }
            }
        }
        return null;
    }

    /**
     * Sets fillColor on every cell of the selection rectangle, covered cells included.
     */
    public void setFillColor(String color) {
        for (int c = anchorCell.x; c <= cursorCell.x; c++) {
            for (int r = anchorCell.y; r <= cursorCell.y; r++) {
                cells[r][c].setAttribute("fillColor", color);
            }
        }
    }

    /**
     * Puts a standalone copy of the selected range, built by buildSelectionModel, on the
     * clipboard.
     */
    public void copySelection() {
        ClipboardUtil.copy(buildSelectionModel(getSource()));
    }

    protected void deleteSelected() {
        clearCells();
    }

    /**
     * Builds a new table sized to the selection: row and column sizes are converted with toUnits,
     * listed and summed into height and width, and each selected cell's content is deep-copied
     * into a new cell renumbered from (0,0).
     */
    public ElementModel buildSelectionModel(SourceModel source) {
        TableData table = new TableData(source);
        StringBuffer h = new StringBuffer();
        StringBuffer w = new StringBuffer();
        StringBuffer content = new StringBuffer();
        int width = 0;
        int height = 0;
        for (int i = anchorCell.y; i <= cursorCell.y; i++) {
            if (i > anchorCell.y) {
                h.append(",");
            }
            h.append(context
                    .toUnits(rowHeights[i]));
            height += context.toUnits(rowHeights[i]);
        }
        for (int j = anchorCell.x; j <= cursorCell.x; j++) {
            if (j > anchorCell.x) {
                w.append(",");
            }
            w.append(context.toUnits(columnWidths[j]));
            width += context.toUnits(columnWidths[j]);
        }
        table.width = width;
        table.height = height;
        table.rowSizes = h.toString();
        table.columnSizes = w.toString();
        for (int r = anchorCell.y; r <= cursorCell.y; r++) {
            if (r > anchorCell.y) {
                content.append("\r\n");
            }
            for (int c = anchorCell.x; c <= cursorCell.x; c++) {
                if (c > anchorCell.x) {
                    content.append("\t");
                }
                content.append(cells[r][c].toString());
                // A cell whose content fails to copy with HgException is left out of the new
                // table.
                try {
                    Cell cell = new Cell((ElementModel) Serializer
                            .copy(getSource(), cells[r][c].getContent()));
                    cell.row = r
                            - anchorCell.y;
                    cell.column = c
                            - anchorCell.x;
                    table.children.add(cell);
                } catch (HgException e) {
                }
            }
        }
        // The table sits in a layer of a white autosize wrapper model sized to the table plus one
        // grid step on each side.
        BaseElement eg = new BaseElement(context,
                new ElementModel(new SourceModel()));
        eg.layers.clear();
        eg.setSize(width + context.gridSize()
                * 2, height + context.gridSize() * 2);
        eg.model.background = Color.WHITE;
        ElementModel wrapper = (ElementModel) eg.syncModel();
        Layer layer = new Layer(table.source);
        layer.children.add(table);
        wrapper.children.add(layer);
        wrapper.sizeMode = "autosize";
        return wrapper;
    }

    /**
     * Builds a view for the selected range from buildSelectionModel through BaseElement.create.
     */
    public BaseElement createSelectionView(SourceModel source, boolean edit, boolean copy) {
        return BaseElement.create(context,
                buildSelectionModel(source));
    }

    /**
     * A click outside any cell clears the cell selection and shows the table itself in the
     * inspector. A click on a cell already in the selection opens its editor; otherwise that cell
     * becomes the only selection and its content is shown in the inspector.
     */
    protected void handleClick(int x, int y, MouseEvent event) {
        Cell cell = getCellAt(new Point(event.getX(), event.getY()));
        if (cell == null) {
            selectCell(new Point(0, 0));
            cells[0][0].selected = false;
            context.elements.setCurrent(this);
            context.inspector.show(this);
        } else {
            if (isInSelection(cell)) {
                startCellEditing(cell);
            } else {
                selectCell(new Point(cell.column, cell.row));
                context.inspector.show(cells[cell.row][cell.column]
                        .getContent());
            }
        }
    }

    /**
     * Compares the cell's stored row and column with the inclusive anchor-to-cursor rectangle.
     */
    private boolean isInSelection(Cell cell) {
        if (cell.column >= anchorCell.x && cell.column <= cursorCell.x
                && cell.row >= anchorCell.y
                && cell.row <= cursorCell.y) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each selected cell's content is cleared and its expandField emptied; with no cell selection
     * the call goes to the parent page's clearCells.
     */
    public void clearCells() {
        if (hasSelection()) {
            for (int r = anchorCell.y; r <= cursorCell.y; r++) {
                for (int c = anchorCell.x; c <= cursorCell.x; c++) {
                    cells[r][c].getContent().clear();
                    cells[r][c].expandField = "";
                }
            }
            repaint();
        } else {
            ((PageView) super.getParent()).clearCells();
        }
    }

    public void cutSelection() {
        copySelection();
        clearCells();
    }

    /**
     * Pastes the system clipboard's contents; the cells filled are chosen by the anchor, whatever
     * the point passed along.
     */
    public void pasteClipboard() {
        Transferable contents = Toolkit
                .getDefaultToolkit().getSystemClipboard().getContents(null);
        pasteTransferable(contents, new Point(0, 0));
        repaint();
    }

    protected void pasteText(String text) {
        // Rows split on LF or CRLF. The separator comes from the first row: comma if it has one
        // after index 0, else space if it has one after index 0, else tab; "a,b c" picks comma,
        // while ",a b" picks space because its comma is at index 0.
        String[] rows = text.split("\r?\n");
        // ensureRows takes a row count, so the grid grows to anchor + rows.
        ensureRows(anchorCell.y + rows.length);
        String seperator = "\t";
        if (rows[0].indexOf(",") > 0) {
            seperator = ",";
        } else if (rows[0].indexOf(" ") > 0) {
            seperator = " ";
        }
        for (int r = 0; r < rows.length; r++) {
            String[] columns = null;
            // A row wrapped in {% and %} is kept whole as one value, so separators inside it do
            // not split it.
            if (rows[r].startsWith("{%") && rows[r].endsWith("%}")) {
                columns = new String[]{
                            rows[r]
                        };
            } else {
                columns = rows[r].split(seperator);
            }
            // The grid widens row by row to fit that row's values from the anchor column.
            ensureColumns(anchorCell.x + columns.length);
            for (int c = 0; c < columns.length; c++) {
                // Text is set on the Cell itself; a value that cannot be set is skipped.
                try {
                    ElementModel.setText(
                            cells[anchorCell.y + r][anchorCell.x + c],
                            columns[c]);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Takes a total row count, not a count to add. When it is larger than the grid, the anchor
     * moves to the end so insertRows appends, and is then put back; with 3 rows, ensureRows(5)
     * appends 2.
     */
    public void ensureRows(int rows) {
        if (rows > rowHeights.length) {
            int r = anchorCell.y;
            anchorCell.y = rowHeights.length;
            insertRows(rows - rowHeights.length);
            anchorCell.y = r;
        }
    }

    /**
     * Column counterpart of ensureRows: grows the grid to the given total column count by
     * appending at the right.
     */
    public void ensureColumns(int columns) {
        if (columns > columnWidths.length) {
            int r = anchorCell.x;
            anchorCell.x = columnWidths.length;
            insertColumns(columns - columnWidths.length);
            anchorCell.x = r;
        }
    }

    /**
     * Selects from (0,0) to the last column and row, marking every cell.
     */
    public void selectAll() {
        setSelection(new Point(0, 0),
                new Point(columnWidths.length - 1, rowHeights.length - 1));
        repaint();
    }

    /**
     * Arrows move a one-cell selection, and Home and End jump to the first or last column of the
     * anchor row. Backspace and Delete clear the selected cells; Ctrl+Delete asks the parent page
     * to delete its selected elements.
     */
    protected void handleKeyPressed(KeyEvent event) {
        int key = event.getKeyCode();
        if (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT
                || key == KeyEvent.VK_UP || key == KeyEvent.VK_DOWN
                || key == KeyEvent.VK_HOME || key == KeyEvent.VK_END) {
            if (key == KeyEvent.VK_LEFT) {
                moveLeft();
            } else if (key == KeyEvent.VK_RIGHT) {
                moveRight();
            } else if (key == KeyEvent.VK_UP) {
                moveUp();
            } else if (key == KeyEvent.VK_DOWN) {
                moveDown();
            } else if (key == KeyEvent.VK_HOME) {
                selectCell(new Point(0, anchorCell.y));
            } else if (key == KeyEvent.VK_END) {
                selectCell(new Point(columnWidths.length - 1, anchorCell.y));
            }
            repaint();
        } else if (key == KeyEvent.VK_BACK_SPACE) {
            deleteSelected();
            repaint();
        } else if (key == KeyEvent.VK_DELETE) {
            if (event.isControlDown()) {
                ((PageView) getParent()).deleteSelected();
            } else {
                deleteSelected();
            }
        }
    }

    /**
     * Does nothing when no cell is being edited, so arrow moves without an open edit keep focus
     * where it is.
     */
    private void finishEditingAndRefocus() {
        if (editingCell != null) {
            finishEditing();
            requestFocus();
            repaint();
        }
    }

    protected void moveLeft() {
        // to previous cell in current row
        if (anchorCell.x > 0) {
            selectCell(new Point(anchorCell.x - 1, anchorCell.y));
            // to last cell in previous row
        } else if (anchorCell.y > 0) {
            selectCell(new Point(columnWidths.length - 1, anchorCell.y - 1));
        }
        // Any open edit ends after the move, even at the first cell where the selection stays put.
        finishEditingAndRefocus();
    }

    protected void moveRight() {
        // to next cell in the same row
        if (anchorCell.x < columnWidths.length - 1) {
            // At the end of a row the move wraps to the start of the next row; at the last cell it
            // stays put.
            selectCell(new Point(anchorCell.x + 1, anchorCell.y));
            // to first cell in next row
        } else if (anchorCell.y < rowHeights.length - 1) {
            selectCell(new Point(0, anchorCell.y + 1));
        }
        finishEditingAndRefocus();
    }

    /**
     * Up and down do not wrap; at the top or bottom row the selection stays, but any open edit
     * still ends.
     */
    protected void moveUp() {
        if (anchorCell.y > 0) {
            selectCell(new Point(anchorCell.x, anchorCell.y - 1));
        }
        finishEditingAndRefocus();
    }

    protected void moveDown() {
        if (anchorCell.y < rowHeights.length - 1) {
            selectCell(new Point(anchorCell.x, anchorCell.y + 1));
        }
        finishEditingAndRefocus();
    }

    /**
     * Goes to the cells only when the table has focus and a cell selection; otherwise the
     * element-level property applies. lineWeight is renamed weight. The key $translate$ wraps each
     * non-empty, non-template cell text as {%t('text')%}. Other values become strings, null giving
     * an empty string and a Color going through Colors.format, and a leading colon is dropped from
     * the key, so ":align" sets align.
     */
    public void applyProperty(String key, Object value) {
        if (context.getFocused().equals(this)
                && hasSelection()) {
            for (int c = anchorCell.x; c <= cursorCell.x; c++) {
                for (int r = anchorCell.y; r <= cursorCell.y; r++) {
                    Cell cell = cells[r][c];
                    if (key.equals("lineWeight")) {
                        key = "weight";
                    }

                    if (key.equals("$translate$")) {
                        String s = cell.toString();
                        if (s.length() > 0 && !s.startsWith("{%")) {
                            ElementModel.setText(
                                    cell,
                                    "{%t('" + s + "')%}");
                        }
                    } else {
                        String svalue;
                        if (value == null) {
                            svalue = "";
                        } else if (value instanceof Color) {
                            svalue = Colors.format(
                                    (Color) value);
                        } else {
                            svalue = value.toString();
                        }
                        if (key.startsWith(":")) {
                            key = key.substring(1);
                        }
                        cell.setAttribute(key, svalue);
                    }
                }
            }
        } else {
            super.applyProperty(key, value);
        }
        repaint();
    }

    /**
     * Each selected cell's content goes into a temporary view, is styled through applyStyle for a
     * text field or setStyle otherwise, and is then synced back, detached from its owner and
     * stored as the cell's new content.
     */
    public void applyStyle(String key, Object style) {
        for (int r = anchorCell.y; r <= cursorCell.y; r++) {
            for (int c = anchorCell.x; c <= cursorCell.x; c++) {
                BaseElement e = BaseElement.create(context,
                        cells[r][c].getContent());
                if (e instanceof TextFieldView) {
                    e.applyStyle(key, style);
                } else {
                    e.setStyle(key, style);
                }
                ElementModel m = (ElementModel) e.syncModel();
                m.owner = null;
                cells[r][c]
                        .setContent(m);
            }
        }
        repaint();
    }

    /**
     * Same round trip as applyStyle, using applyTextProperty for text fields and setTextProperty
     * otherwise.
     */
    public void applyTextProperty(String key, Object value) {
        for (int r = anchorCell.y; r <= cursorCell.y; r++) {
            for (int c = anchorCell.x; c <= cursorCell.x; c++) {
                BaseElement e = BaseElement.create(context,
                        cells[r][c].getContent());
                if (e instanceof TextFieldView) {
                    e.applyTextProperty(key, value);
                } else {
                    e.setTextProperty(key, value);
                }
                ElementModel m = (ElementModel) e.syncModel();
                m.owner = null;
                cells[r][c]
                        .setContent(m);
            }
        }
        repaint();
    }

    /**
     * True when the anchor is off the origin or the origin cell is marked selected; resetSelection
     * makes it false, while a selection of just cell (0,0) still counts because that cell's flag
     * is set.
     */
    public boolean hasSelection() {
        return !anchorCell.equals(new Point(0, 0))
                || cells[0][0].selected;
    }

    /**
     * Deep-copies the model through Serializer and builds a new grid from the copy; if the copy
     * throws HgException, the base class clone is returned.
     */
    public Object clone() {
        try {
            return new TableGrid(context,
                    (TableData) Serializer.copy(
                    getSource(), model));
        } catch (HgException e) {
            return super.clone();
        }
    }

    /**
     * The chosen file is read by ExcelImporter after the "poi" library is loaded, and the
     * resulting TableData replaces the whole grid through loadModel; any exception is shown in an
     * error dialog.
     */
    public void importFromExcel() {
        JFileChooser jfc = new JFileChooser();
        ExtensionFilter fileFilter = new ExtensionFilter(
                "xls", "Excel文档");
        jfc.setFileFilter(fileFilter);
        jfc.setDialogTitle("打开");
        if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            Libraries.load("poi");
            TableData table = ExcelImporter.read(getSource(), jfc
                    .getSelectedFile().getPath());
            loadModel(table);
        } catch (Exception e) {
            InputDialogs.showErrorDialog(null, e);
        }
    }

    /**
     * Marks the table selected and dropping, so it draws as a drop target while the drag is over
     * it.
     */
    public void dragEnter(DropTargetDragEvent event) {
        selected = true;
        dropping = true;
        repaint();
    }

    /**
     * Moves the anchor down one row and appends that row if it does not exist yet: on the last of
     * 4 rows the anchor becomes 4 and ensureRows(5) adds one.
     */
    protected void extendDown() {
        anchorCell.y++;
        ensureRows(anchorCell.y + 1);
    }

    /**
     * One layer holding exactly one element, or exactly one child element, is unwrapped: a
     * TableGrid is merged in with pasteTable, anything else goes into the anchor cell. Groups and
     * elements with several children go into the anchor cell whole, and any other shape is
     * ignored.
     */
    public void pasteElement(BaseElement element, Point location) {
        if (element.childElements.size() == 0 && element.layers.size() == 1
                && ((LayerView) element.layers.get(0)).elements.size() == 1
                && ((LayerView) element.layers.get(0)).elements.get(0) instanceof BaseElement) {
            BaseElement e = (BaseElement) ((LayerView) element.layers
                    .get(0)).elements.get(0);
            if (e instanceof TableGrid) {
                pasteTable((TableGrid) e);
            } else {
                applyComponent(e);
            }
        } else if (element.childElements.size() > 1 || element.isGroup()) {
            applyComponent(element);
        } else if (element.childElements.size() == 1) {
            BaseElement e = (BaseElement) element.childElements.get(0);
            if (e instanceof TableGrid) {
                pasteTable((TableGrid) e);
            } else {
                applyComponent(e);
            }
        }
    }

    /**
     * Grows the grid to fit the source table at the anchor, then deep-copies each source cell into
     * place with its new row and column; a cell that fails to copy leaves the old one.
     * recalculateSizes then refits sizes and renumbers frames.
     */
    protected void pasteTable(TableGrid table) {
        ensureRows(anchorCell.y + table.rowHeights.length);
        ensureColumns(anchorCell.x + table.columnWidths.length);
        for (int r = 0; r < table.rowHeights.length; r++) {
            for (int c = 0; c < table.columnWidths.length; c++) {
                try {
                    cells[anchorCell.y + r][anchorCell.x
                            + c] = (Cell) Serializer.copy(
                            getSource(), table.cells[r][c]);
                    cells[anchorCell.y + r][anchorCell.x
                            + c].row = anchorCell.y + r;
                    cells[anchorCell.y + r][anchorCell.x
                            + c].column = anchorCell.x + c;
                } catch (Exception e) {
                }
            }
        }
        recalculateSizes();
    }

    /**
     * Keyboards go to setKeyboard. Otherwise the component's model becomes the anchor cell's
     * content: an unnamed or "__blank" component first takes the cell's attributes, a FieldModel
     * becomes a Cell carrying its expand settings and children, and a Cell model takes the anchor
     * cell's size, row, column and spans with left and top at zero.
     */
    protected void applyComponent(BaseElement b) {
        if (isKeyboard(b)) {
            setKeyboard((SoftKeyboardModel) b.model);
        } else {
            ElementModel m = (ElementModel) b.syncModel();
            if (b.getName().equals("__blank")
                    || b.getName().length() == 0) {
                m
                        .setAttributes(cells[anchorCell.y][anchorCell.x].getAttributes());
            }
            if (m instanceof FieldModel) {
                Cell c = new Cell(m.source,
                        m.getAttributes());
                c.expandGroup = ((FieldModel) m).expandGroup;
                c.expandField = ((FieldModel) m).expandField;
                c.children = m.children;
                c.row = anchorCell.y;
                c.column = anchorCell.x;
                m = c;
            }
            if (m instanceof Cell) {
                Cell c = cells[anchorCell.y][anchorCell.x];
                m.left = 0;
                m.top = 0;
                m.width = c.width;
                m.height = c.height;
                m.column = c.column;
                m.colSpan = c.colSpan;
                m.row = c.row;
                m.rowSpan = c.rowSpan;
            }
            cells[anchorCell.y][anchorCell.x]
                    .setContent(m);
        }
    }

    /**
     * Drops always land at the origin; cell placement comes from the anchor instead.
     */
    public Point getDropPoint(PageView.Region no, int pagecount) {
        return new Point(0, 0);
    }

    /**
     * The drop is accepted as a copy. When an element flavour is offered (compared by reference)
     * the drop is completed before pasting, otherwise after it, and the content is pasted at the
     * anchor either way.
     */
    public void drop(DropTargetDropEvent event) {
        dropping = false;
        event.acceptDrop(DnDConstants.ACTION_COPY);
        DataFlavor[] flavors = event.getTransferable()
                .getTransferDataFlavors();
        boolean dropCompleted = false;
        Transferable transferable = event.getTransferable();
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i] == ElementTransferable.ELEMENT_FLAVOR) {
                event.getDropTargetContext().dropComplete(true);
                dropCompleted = true;
            }
        }
        pasteTransferable(transferable, new Point(0,
                0));
        if (!dropCompleted) {
            event.getDropTargetContext().dropComplete(true);
        }
        selectionBox.setActive(false);
        repaint();
    }

    /**
     * Ends the current edit, converts the selected cells to the new type, then reopens the editor
     * on the same cell so it is built for the new content; always returns null.
     */
    public BaseElement convertCellType(BaseElement cellEditor, String s) {
        Cell cell = editingCell;
        finishEditing();
        setCellType(s);
        startCellEditing(cell);
        return null;
    }

    /**
     * A type "textfield:kind" becomes type textfield with input type kind. For each selected cell,
     * the index of the matching typeNames entry picks the new model class, built from the old
     * content's attributes; an index without its own branch, such as 1, gives a plain
     * ElementModel, and a type missing from typeNames leaves the cell unchanged.
     */
    public void setCellType(String type) {
        ElementModel nm = null;
        String textType = null;
        if (type.startsWith("textfield:")) {
            textType = type.substring(10);
            type = "textfield";
        }
        for (int r = anchorCell.y; r <= cursorCell.y; r++) {
            for (int c = anchorCell.x; c <= cursorCell.x; c++) {
                ElementModel m = cells[r][c].getContent();
                HashMap atts = m.getAttributes();
                for (int i = 0; i < typeNames.length; i++) {
                    if (typeNames[i].equals(type)) {
                        if (i == 0) {
                            nm = new TextModel(
                                    getSource(), atts);
                        } else if (i == 2) {
                            nm = new TriangleModel(
                                    getSource(), atts);
                        } else if (i == 3) {
                            // The old content's shape, taken with this component's graphics,
                            // becomes the freehand path, closed with Z.
                            Shape shape = m
                                    .getShape(
                                    (Graphics2D) getGraphics());
                            nm = new FreehandModel(
                                    getSource(), atts);
                            nm.setAttribute("path", ShapeIO
                                    .toPathData(shape)
                                    + "Z");
                        } else if (i == 4) {
                            nm = new RectangleModel(
                                    getSource(), atts);
                        } else if (i == 5) {
                            nm = new EllipseModel(
                                    getSource(), atts);
                        } else if (i == 6) {
                            nm = new StarModel(
                                    getSource(), atts);
                        } else if (i == 7) {
                            nm = new Line3Model(
                                    getSource(), atts);
                        } else if (i == 8) {
                            nm = new FieldModel(
                                    getSource(), atts);
                        } else if (i == 9) {
                            nm = new LogoModel(
                                    getSource(), atts);
                        } else if (i == 10) {
                            nm = new CheckboxModel(
                                    getSource(), atts);
                        } else if (i == 11) {
                            nm = new Line2Model(
                                    getSource(), atts);
                        } else if (i == 12) {
                            nm = new Line1Model(
                                    getSource(), atts);
                        } else if (i == 13) {
                            // A cell turned into a table starts as a one-by-one grid.
                            nm = new TableData(
                                    getSource(), atts);
                            ((TableData) nm)
                                    .setGridSize(1, 1);
                        } else if (i == 14) {
                            // The ornament's image is the old content rendered to an image and
                            // encoded.
                            nm = new OrnamentModel(getSource(), atts);
                            ((OrnamentModel) nm).imageData = GraphicsCodec
                                    .encode(ShapeModel.toImage(m));
                        } else if (i == 15) {
                            nm = new FuncModel(getSource(), atts);
                        } else if (i == 16) {
                            nm = new SoftKeyboardModel(getSource(), atts);
                        } else if (i == 17) {
                            nm = new CustomShapeModel(getSource(), atts);
                        } else if (i == 18) {
                            // The SVG model keeps the old content exported as XML text.
                            nm = new SvgModel(getSource(), atts);
                            ((SvgModel) nm).xml = XmlExporter
                                    .toElement(m)
                                    .asXML();
                        } else if (i == 19) {
                            nm = new AdModel(getSource(), atts);
                        } else if (i == 20) {
                            // Non-text content supplies its text as the default text. Without an
                            // explicit kind, content taller than 48 becomes a textarea.
                            nm = new TextElement(getSource(), atts);
                            if (!(m instanceof TextElement)) {
                                ((TextElement) nm).defaultText = m
                                        .toString();
                            }
                            if (textType == null) {
                                if (m.height > 48) {
                                    ((TextElement) nm).inputType = "textarea";
                                }
                            } else {
                                ((TextElement) nm).inputType = textType;
                            }
                        } else if (i == 21) {
                            nm = new Cell(getSource(), atts);
                        } else if (i == 22) {
                            // Barcodes default to QRCode when the zxing library is available and
                            // to Code128 otherwise.
                            nm = new BarcodeModel(getSource(), atts);
                            nm.setAttribute("type", Libraries.isAvailable(
                                    "zxing") ? "QRCode" : "Code128");
                        } else if (i == 23) {
                            nm = new Table2dModel(getSource(), atts);
                        } else if (i == 24) {
                            nm = new DropdownModel(getSource(), atts);
                        } else if (i == 25) {
                            nm = new ScrollModel(getSource(), atts);
                        } else {
                            nm = new ElementModel(
                                    getSource(), atts);
                        }
                        // Children move over to every new model except text fields and SVG models.
                        if (!(nm instanceof TextElement)
                                && !(nm instanceof SvgModel)) {
                            nm.children.addAll(m.children);
                        }
                        cells[r][c]
                                .setContent(nm);
                        break;
                    }
                }
            }
        }
        // With a cell selection, the inspector shows the anchor cell's new content.
        if (hasSelection()) {
            context.inspector.show(cells[anchorCell.y][anchorCell.x]
                    .getContent());
        }
        context.refresh();
        repaint();
    }

    /**
     * Sets the bounds; with autofixing off, a change in only one dimension goes to one edge row or
     * column: the last one if getX() equals the requested x, else the first, and the same for rows
     * with y. Width 300 to 320 at the same x adds 20 to the last column.
     */
    private void applyBounds(int x, int y, int width, int height, boolean autofixing) {
        int oldWidth = getWidth();
        int oldHeight = getHeight();
        super.setBounds(x, y, width, height);
        // Grid updates are skipped while columnWidths is still null; any size change then rescales
        // through recalculateSizes.
        if (columnWidths != null) {
            if (!autofixing) {
                // auto fitting
                if (oldWidth != getWidth()
                        && oldHeight == getHeight()) {
                    int delta = oldWidth - getWidth();
                    if (x == getX()) {
                        columnWidths[columnWidths.length
                                - 1] -= delta;
                    } else {
                        columnWidths[0] -= delta;
                    }
                } else if (oldHeight != getHeight()
                        && oldWidth == getWidth()) {
                    int delta = oldHeight - getHeight();
                    if (y == getY()) {
                        rowHeights[rowHeights.length
                                - 1] -= delta;
                    } else {
                        rowHeights[0] -= delta;
                    }
                }
            }
            if (oldWidth != getWidth()
                    || oldHeight != getHeight()) {
                recalculateSizes();
            }
        }
        // Compared with the requested size rather than the resulting one; a change updates the
        // page layout when the table sits on a page and repaints the parent.
        if (oldWidth != width || oldHeight != height) {
            if (getParent() instanceof PageView
                    && isOnPage()) {
                ((PageView) getParent()).updateLayout();
            }
            if (getParent() != null) {
                getParent().repaint();
            }
        }
    }

    /**
     * Bounds set from outside go through applyBounds with autofixing off, so a one-dimensional
     * resize lands on an edge row or column.
     */
    public void setBounds(int x, int y, int width, int height) {
        applyBounds(x, y, width, height, false);
    }

    /**
     * Scales rows and columns to fill the inner area, the component size minus two grid steps,
     * twice the padding and twice the border width on each axis. Each size is raised to at least
     * gridSize, scaled by its share of the total, and raised again.
     */
    private void recalculateSizes() {
        int maxh = getHeight() - context.gridSize() * 2 - model.padding * 2
                - ((int) model.borderWidth) * 2;
        int maxw = getWidth() - context.gridSize() * 2 - model.padding * 2
                - ((int) model.borderWidth) * 2;
        int w = 0;
        int h = 0;
        for (int c = 0; c < columnWidths.length; c++) {
            if (columnWidths[c] < context.gridSize()) {
                columnWidths[c] = context.gridSize();
            }
            w += columnWidths[c];
        }
        for (int r = 0; r < rowHeights.length; r++) {
            if (rowHeights[r] < context.gridSize()) {
                rowHeights[r] = context.gridSize();
            }
            h += rowHeights[r];
        }
        for (int r = 0; r < rowHeights.length; r++) {
            rowHeights[r] = (int) (((double) rowHeights[r] / h)
                    * maxh);
        }
        // With maxw 199 and widths {60, 40}, the shares give 119.4 and 79.6, cut to 119 and 79;
        // their sum 198 leaves 1 for the last column, making it 80.
        for (int c = 0; c < columnWidths.length; c++) {
            columnWidths[c] = (int) (((double) columnWidths[c] / w)
                    * maxw);
        }
        w = 0;
        h = 0;
        for (int c = 0; c < columnWidths.length; c++) {
            if (columnWidths[c] < context.gridSize()) {
                columnWidths[c] = context.gridSize();
            }
            w += columnWidths[c];
        }
        for (int r = 0; r < rowHeights.length; r++) {
            if (rowHeights[r] < context.gridSize()) {
                rowHeights[r] = context.gridSize();
            }
            h += rowHeights[r];
        }
        // The last row or column takes the truncation remainder, which can be negative, and is
        // then held at gridSize or more, so the sizes can add up to more than the inner area.
        rowHeights[rowHeights.length - 1] += maxh - h;
        if (rowHeights[rowHeights.length - 1] < context.gridSize()) {
            rowHeights[rowHeights.length - 1] = context.gridSize();
        }
        columnWidths[columnWidths.length - 1] += maxw - w;
        if (columnWidths[columnWidths.length - 1] < context.gridSize()) {
            columnWidths[columnWidths.length - 1] = context.gridSize();
        }
        recomputeCellBounds();
    }

    /**
     * Each selected column gets the integer average of their widths, with the division remainder
     * dropped: 61, 60 and 60 give 60 each. The component size stays the same.
     */
    public void distributeColumnsEvenly(boolean insert) {
        int w = 0;
        for (int c = anchorCell.x; c <= cursorCell.x; c++) {
            w += columnWidths[c];
        }
        int newWidth = w / (cursorCell.x - anchorCell.x + 1);
        for (int c = anchorCell.x; c <= cursorCell.x; c++) {
            columnWidths[c] = newWidth;
        }
        recomputeCellBounds();
        repaint();
    }

    /**
     * Each selected row gets the integer average of their heights, with the remainder dropped; the
     * component size stays the same.
     */
    public void distributeRowsEvenly(boolean insert) {
        int h = 0;
        for (int r = anchorCell.y; r <= cursorCell.y; r++) {
            h += rowHeights[r];
        }
        int newHeight = h / (cursorCell.y - anchorCell.y + 1);
        for (int r = anchorCell.y; r <= cursorCell.y; r++) {
            rowHeights[r] = newHeight;
        }
        recomputeCellBounds();
        repaint();
    }

    /**
     * A source with no loose elements and one layer holding only a TableData is pasted as a table
     * through a temporary grid. Anything else is gathered into one ElementModel, layers before
     * elements, converted for this table's source and pasted like an element.
     */
    protected void pasteModel(SourceModel cms, Point location) {
        if (cms.elements.size() == 0 && cms.layers.size() == 1 && ((Layer) cms.layers
                .get(0)).children.size() == 1 && ((Layer) cms.layers
                .get(0)).children.get(0) instanceof TableData) {
            TableGrid tg = (TableGrid) BaseElement.create(context,
                    (ShapeModel) ((Layer) cms.layers
                    .get(0)).children.get(0));
            pasteTable(tg);
        } else {
            ElementModel m = new ElementModel(cms);
            m.children.addAll(cms.layers);
            m.children.addAll(cms.elements);
            m = ModelConverter
                    .convert(getSource(), m);
            BaseElement e = new BaseElement(context, m);
            pasteElement(e, location);
        }
    }

    /**
     * Sets the text of the anchor cell only, and only when there is a cell selection.
     */
    public void setCellText(String text) {
        if (hasSelection()) {
            ElementModel.setText(cells[anchorCell.y][anchorCell.x], text);
            repaint();
        }
    }

    /**
     * Returns the anchor cell's text, or an empty string when there is no cell selection.
     */
    public String getSelectedText() {
        if (hasSelection()) {
            return cells[anchorCell.y][anchorCell.x].toString();
        } else {
            return "";
        }
    }
}
