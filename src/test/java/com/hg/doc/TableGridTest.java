package com.hg.doc;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.MenuElement;
import javax.swing.UIManager;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/** The table of the designer's window (5 rows of 24, 4 columns of 80 pixels), on the event thread. */
public class TableGridTest {
    /**
     * Runs each test on the event thread.
     */
    @Rule
    public TestRule rules = EventThread.rule();
    private DocContext ctx;
    private TableGrid grid;

    @Before
    public void setUp() {
        ctx = new DocContext();
        ctx.setVisible(true);
        // The table is the first component of the first page view of a fresh context.
        grid = (TableGrid) ((PageView) ((DocumentView) ctx.getView()).pages.get(0)).getComponent(0);
    }

    @After
    public void tearDown() {
        ctx.dispose();
    }

    private Point at(int r, int c) {
        Rectangle b = grid.cellBounds(r, c);
        // cellBounds does not include the ctx.gridSize() offset, so it is added on both axes to
        // get mouse coordinates.
        return new Point(ctx.gridSize() + b.x + b.width / 2, ctx.gridSize() + b.y + b.height / 2);
    }

    private void mouse(int id, Point p, int clicks, int button) {
        // Events go straight to the grid, so no real pointer or window focus is needed.
        grid.dispatchEvent(new MouseEvent(grid, id, 0, 0, p.x, p.y, clicks, false, button));
    }

    /** Moves to, presses on, drags to and releases on cells (or points). */
    private void drag(Point a, Point b) {
        // The move comes before the press, as a real pointer reaches the cell before pressing.
        mouse(MouseEvent.MOUSE_MOVED, a, 0, 0);
        mouse(MouseEvent.MOUSE_PRESSED, a, 1, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, b, 0, 0);
        mouse(MouseEvent.MOUSE_RELEASED, b, 1, 1);
    }

    private void select(int r1, int c1, int r2, int c2) {
        drag(at(r1, c1), at(r2, c2));
    }

    private void key(int code) {
        // A pressed navigation key with no character; typing uses KEY_TYPED instead.
        grid.dispatchEvent(new KeyEvent(grid, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    private void type(Component c, String s) {
        for (int i = 0; i < s.length(); i++) {
            // Each character goes out as a KEY_TYPED event with key code 0, so "\b" and "\n"
            // arrive as typed backspace and Enter.
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, 0, s.charAt(i)));
        }
    }

    /** Right-clicks the table and picks the popup item (or cell type) so named. */
    private void menu(String label) {
        // Button 3 at cell 0,0 opens the popup without changing the selection, so the chosen item
        // acts on whatever was selected before.
        mouse(MouseEvent.MOUSE_CLICKED, at(0, 0), 1, 3);
        item(ctx.getPopupMenu(), label).doClick();
        // Hidden so that the next call opens the popup fresh.
        ctx.getPopupMenu().setVisible(false);
    }

    private static JMenuItem item(MenuElement m, String label) {
        // Depth-first search where the first match wins. A missing label returns null, so doClick
        // then throws NullPointerException.
        if (m instanceof JMenuItem && ((JMenuItem) m).getText().equals(label)) {
            return (JMenuItem) m;
        }
        for (int i = 0; i < m.getSubElements().length; i++) {
            JMenuItem found = item(m.getSubElements()[i], label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The next modal dialog: a file chooser takes the File, an input prompt the text or (null) Cancel. */
    private void answer(Object value) {
        if (value instanceof File) {
            EventThread.answer((File) value, null, null);
        } else {
            // OK answers with the text as the only value. Cancel answers with no values. The
            // button labels come from UIManager so they match the dialog's own buttons.
            EventThread.answer(null, value == null ? new String[0] : new String[] {(String) value},
                    UIManager.getString(value == null ? "OptionPane.cancelButtonText" : "OptionPane.okButtonText"));
        }
    }

    private static Object first(Container c, Class k) {
        ArrayList found = EventThread.all(c, k);
        // Null when the container holds no component of that class.
        return found.isEmpty() ? null : found.get(0);
    }

    private String text(int r, int c) {
        return grid.cells[r][c].toString();
    }

    /** The selected cells as "r,c " in row order. */
    private String selection() {
        StringBuffer b = new StringBuffer();
        for (int r = 0; r < grid.cells.length; r++) {
            for (int c = 0; c < grid.cells[r].length; c++) {
                b.append(grid.cells[r][c].selected ? r + "," + c + " " : "");
            }
        }
        return b.toString().trim();
    }

    @Test
    public void selectsByClickDragAndKeys() {
        mouse(MouseEvent.MOUSE_CLICKED, at(1, 2), 1, 1);
        assertEquals("1,2", selection());
        // Dragging from 2,1 to 1,0 selects rows 1 to 2 and columns 0 to 1.
        select(2, 1, 1, 0); // dragged up and left: the same block
        assertEquals("1,0 1,1 2,0 2,1", selection());
        // Starting from 1,0.
        key(KeyEvent.VK_LEFT); // from column 0 to the end of the row above
        assertEquals("0,3", selection());
        key(KeyEvent.VK_RIGHT); // from the last column to the start of the next row
        assertEquals("1,0", selection());
        key(KeyEvent.VK_END);
        key(KeyEvent.VK_DOWN);
        assertEquals("2,3", selection());
        key(KeyEvent.VK_HOME);
        key(KeyEvent.VK_UP);
        assertEquals("1,0", selection());
        select(4, 3, 4, 3);
        key(KeyEvent.VK_DOWN); // the last row stays
        assertEquals("4,3", selection());
        assertEquals(0, ((JViewport) ctx.getView().getParent()).getViewPosition().y); // no scrolling
    }

    @Test
    public void typingEditsTheCellAndEnterFinishes() {
        select(1, 1, 1, 1);
        type(grid, "ab"); // the first key opens the editor; both reach it
        BaseElement editor = (BaseElement) grid.getComponent(0);
        // The backspace removes the "c" the editor just got, which leaves "abd".
        type(editor, "c\bd");
        assertEquals("abd", editor.model.toString());
        menu("ellipse"); // a type change while the cell is edited: the edit goes on in the new content
        type((BaseElement) grid.getComponent(0), "e\n");
        assertEquals(0, grid.getComponentCount());
        assertTrue(grid.cells[1][1].getContent() instanceof EllipseModel);
        assertEquals("abde", text(1, 1));
        mouse(MouseEvent.MOUSE_MOVED, at(2, 2), 0, 0);
        mouse(MouseEvent.MOUSE_CLICKED, at(2, 2), 2, 1); // a double click opens the editor too
        assertSame(grid.cells[2][2].getContent(), ((BaseElement) grid.getComponent(0)).model);
        // opening another cell while one is edited ends that edit and opens the new cell
        grid.anchorCell.setLocation(3, 0);
        grid.startEditing();
        assertEquals(1, grid.getComponentCount());
        assertSame(grid.cells[0][3].getContent(), ((BaseElement) grid.getComponent(0)).model);
    }

    @Test
    public void dragsColumnAndRowBordersToTheGrid() {
        // at(0, 0).x is the centre of column 0, and half of its 80 pixels further is the border.
        int x = at(0, 0).x + 40; // the border between columns 0 and 1
        drag(new Point(x, at(0, 0).y), new Point(x + 10, at(0, 0).y));
        assertEquals(88, grid.columnWidths[0]); // 90 rounded down to the grid of 4
        assertEquals(72, grid.columnWidths[1]); // the next column gives up the same
        // A row centre is 12 into its 24 pixels, so going back 12 reaches the border above row 4.
        int y = at(4, 0).y - 12; // the border between rows 3 and 4
        int height = grid.getHeight();
        drag(new Point(at(3, 0).x, y), new Point(at(3, 0).x, y + 7));
        // 24 + 7 = 31, rounded down to the grid of 4, gives 28.
        assertEquals(28, grid.rowHeights[3]);
        assertEquals(height + 4, grid.getHeight()); // a row makes the table taller
    }

    @Test
    public void mergesAndSplitsFromTheMenu() {
        grid.cells[1][1].getContent().setAttribute("text", "x");
        select(1, 1, 2, 2);
        // Merges 1,1 to 2,2 into a 2x2 span owned by 1,1.
        menu("合并/拆分单元格");
        assertEquals(2, grid.cells[1][1].rowSpan);
        assertEquals(2, grid.cells[1][1].colSpan);
        assertSame(grid.cells[1][1], grid.cells[2][2].mergedInto);
        // A point inside a covered cell resolves to the owner of the span.
        assertSame(grid.cells[1][1], grid.getCellAt(at(2, 2)));
        menu("合并/拆分单元格");
        assertEquals(1, grid.cells[1][1].colSpan);
        assertNull(grid.cells[2][2].mergedInto);
        // Splitting keeps the owner's content.
        assertEquals("x", text(1, 1));
    }

    @Test
    public void insertsAndDeletesRowsAndColumnsKeepingSpans() {
        select(0, 0, 1, 1);
        menu("合并/拆分单元格");
        select(1, 3, 1, 3);
        // Row 1 lies inside the span over rows 0 to 1, so the span takes in the new row.
        menu("在上方插入行"); // a row inside the 2x2 span: it grows once
        assertEquals(6, grid.cells.length);
        assertEquals(3, grid.cells[0][0].rowSpan);
        assertSame(grid.cells[0][0], grid.cells[1][1].mergedInto); // the new row's cells inside it too
        menu("删除行");
        assertEquals(5, grid.cells.length);
        assertEquals(2, grid.cells[0][0].rowSpan);
        select(2, 1, 3, 2);
        menu("合并/拆分单元格");
        select(0, 2, 0, 2);
        menu("在左侧插入列"); // a column inside the 2x2 span at 2,1: it grows once
        assertEquals(5, grid.cells[0].length);
        assertEquals(3, grid.cells[2][1].colSpan);
        menu("删除列");
        assertEquals(2, grid.cells[2][1].colSpan);
        // The new column lies outside the span here, so the span stays at 2.
        menu("在右侧插入列");
        assertEquals(5, grid.cells[0].length);
        assertEquals(2, grid.cells[2][1].colSpan);
        select(4, 0, 4, 0);
        menu("在下方插入行");
        assertEquals(6, grid.cells.length);
        assertEquals(grid.getHeight() - 8, sum(grid.rowHeights)); // the rows fill the table
    }

    private static int sum(int[] a) {
        int s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i];
        }
        return s;
    }

    @Test
    public void promptsForRowsAndColumnsToInsert() {
        // The answer is set before the item opens its modal prompt, which would otherwise wait for
        // input.
        answer("2");
        menu("插入多行...");
        // 5 rows plus 2.
        assertEquals(7, grid.cells.length);
        answer(null); // cancelled: nothing
        menu("插入多列...");
        assertEquals(4, grid.cells[0].length);
        answer("3");
        menu("插入多列...");
        // The cancelled prompt left 4 columns, so 4 + 3 = 7.
        assertEquals(7, grid.cells[0].length);
    }

    @Test
    public void distributesColumnsAndRowsEvenly() {
        int x = at(0, 0).x + 40;
        drag(new Point(x, at(0, 0).y), new Point(x + 20, at(0, 0).y)); // 100, 60, 80, 80
        int y = at(1, 0).y - 12;
        drag(new Point(at(0, 0).x, y), new Point(at(0, 0).x, y + 8)); // rows 32, 24, ...
        select(0, 0, 1, 2);
        // Columns 0 to 2 are selected: (100 + 60 + 80) / 3 = 80.
        menu("平均分布列");
        assertEquals(80, grid.columnWidths[0]);
        assertEquals(80, grid.columnWidths[1]);
        // Rows 0 to 1: (32 + 24) / 2 = 28.
        menu("平均分布行");
        assertEquals(28, grid.rowHeights[0]);
        assertEquals(28, grid.rowHeights[1]);
    }

    @Test
    public void fillColourPropertiesStylesAndTextPropertiesGoToTheSelection() {
        select(0, 0, 0, 1);
        grid.setFillColor("#ff0000");
        assertEquals("#ff0000", grid.cells[0][1].getAttribute("fillColor"));
        // A cell outside the selection keeps an empty fill colour.
        assertEquals("", grid.cells[1][1].getAttribute("fillColor"));
        // The toolbar acts on the focused element, so the grid is focused first.
        ctx.setFocused(grid);
        AlignPopup align = (AlignPopup) first(ctx, AlignPopup.class);
        align.setValue("right");
        align.fireValueChanged(); // the toolbar's alignment
        assertEquals("right", grid.cells[0][1].getContent().getAttribute("align"));
        grid.applyStyle("color", Color.BLUE);
        assertEquals("#0000ff", grid.cells[0][0].getContent().getAttribute("color"));
        ctx.getFontSource().setSelectedItem("Serif"); // the toolbar's font
        assertEquals("Serif-PLAIN-12", grid.cells[0][1].getContent().getAttribute("font"));
        select(2, 2, 2, 2);
        ctx.getTextSource().setText("typed");
        ctx.getTextSource().postActionEvent();
        assertEquals("typed", text(2, 2));
        mouse(MouseEvent.MOUSE_CLICKED, new Point(3, 3), 1, 1); // the margin: no cell selected
        grid.applyProperty("fillColor", Color.GREEN); // then the table itself
        assertEquals("#00ff00", grid.model.getAttribute("fillColor"));
    }

    @Test
    public void setsEveryCellType() {
        select(1, 1, 1, 1);
        ElementModel m = grid.cells[1][1].getContent();
        m.setAttribute("text", "t");
        m.setAttribute("fillColor", "#ff0000");
        m.background = Color.GREEN;
        for (int i = 0; i < BaseElement.typeNames.length; i++) {
            String type = BaseElement.typeNames[i];
            menu(type);
            m = grid.cells[1][1].getContent();
            assertEquals(i == 21 ? "text" : type, m.typeName);
            assertEquals(type, "#ff0000", m.getAttribute("fillColor")); // the cell's attributes stay
            assertEquals(type, Color.GREEN, m.background);
            assertEquals(type, "t", m.getAttribute("text"));
            ShapeModel.toImage(m); // every type draws
            if (type.equals("ornament")) {
                assertTrue(((OrnamentModel) m).imageData.length() > 0);
            } else if (type.equals("svg")) {
                assertTrue(((SvgModel) m).xml.startsWith("<customshape"));
            } else if (type.equals("barcode")) {
                assertEquals("QRCode", m.getAttribute("type"));
            }
        }
        // The part after the colon sets the input type, and the cell's text becomes the default
        // text.
        grid.setCellType("textfield:password");
        assertEquals("password", ((TextElement) grid.cells[1][1].getContent()).inputType);
        assertEquals("t", ((TextElement) grid.cells[1][1].getContent()).defaultText);
        grid.setCellType("freehand");
        m = grid.cells[1][1].getContent();
        // The default path is closed.
        assertTrue(m.getAttribute("path").endsWith("Z"));
        m.setAttribute("path", "M 100 100 L 600 300"); // drawn larger: fitted into the frame
        Rectangle2D b = m.getShape(null).getBounds2D();
        assertTrue(b.getWidth() > 0 && b.getMaxX() <= m.width && b.getMaxY() <= m.height);
        m.setAttribute("path", "L 10 10"); // no start point: nothing is drawn for it
        assertTrue(m.getShape(null).getBounds2D().isEmpty());
    }

    @Test
    public void copiesAndPastesBlocksAndText() throws Exception {
        grid.setCellValue(0, 0, "a");
        grid.setCellValue(0, 1, "b");
        select(0, 0, 1, 1);
        menu("复制");
        // Tabs separate columns and newlines separate rows. The empty cells of row 1 give empty
        // fields, and there is no newline at the end.
        assertEquals("a\tb\n\t", Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)
                .getTransferData(DataFlavor.stringFlavor)); // the cells as text too
        select(3, 3, 3, 3);
        // The 2x2 block pasted at 3,3 needs columns 3 to 4, and only columns 0 to 3 exist.
        menu("粘贴"); // the block as a table, growing the grid by a column
        assertEquals("a", text(3, 3));
        assertEquals("b", text(3, 4));
        select(0, 0, 0, 0);
        menu("剪切");
        assertEquals("", text(0, 0));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("1\t2\n3\t4"), null);
        // The grid is now 5 by 5, and the 2x2 text pasted at 4,4 needs row 5 and column 5.
        select(4, 4, 4, 4); // the last row and column: the grid grows by a row and a column
        menu("粘贴");
        assertEquals(6, grid.cells.length);
        assertEquals(6, grid.cells[0].length);
        assertEquals("2", text(4, 5));
        assertEquals("3", text(5, 4));
    }

    @Test
    public void painterModeDropsTheToolsElementIntoACell() {
        grid.cells[2][1].background = Color.YELLOW;
        ctx.tool.box.setSelectedIndex(2); // 椭圆
        assertEquals(2, ctx.getMode());
        // A press and release on one cell in tool mode replaces the cell's content. The cell's
        // background carries over to the new content.
        drag(at(2, 1), at(2, 1));
        assertTrue(grid.cells[2][1].getContent() instanceof EllipseModel);
        assertEquals(Color.YELLOW, grid.cells[2][1].getContent().background);
        ctx.tool.reset();
        assertEquals(0, ctx.getMode());
    }

    @Test
    public void dropsADraggedElementIntoACell() throws Exception {
        ElementModel holder = new ElementModel(ctx.getDocument());
        holder.children.add(new StarModel(ctx.getDocument()));
        // The holder's single child is what gets dropped.
        final Transferable t = new ElementTransferable(holder);
        select(1, 2, 1, 2);
        // drop is called directly with an event whose transferable is fixed, so no real drag
        // source is needed.
        grid.drop(new DropTargetDropEvent(grid.getDropTarget().getDropTargetContext(), at(1, 2),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() {
                return t;
            }
        });
        assertTrue(grid.cells[1][2].getContent() instanceof StarModel);
    }

    @Test
    public void findsCellsAndClones() {
        grid.setCellValue(1, 0, "v");
        BaseElement view = grid.findCell(grid.cells[1][0].id);
        assertTrue(view instanceof CellView);
        assertSame(grid.cells[1][0], view.model);
        assertNull(grid.findCell("none"));
        // The model is synced before cloning. The assertions below show that an edit to the clone
        // leaves the original alone.
        grid.syncModel();
        TableGrid copy = (TableGrid) grid.clone();
        assertEquals("v", copy.cells[1][0].toString());
        copy.setCellValue(1, 0, "w");
        assertEquals("v", text(1, 0));
    }

    @Test
    public void importsAnExcelSheet() throws Exception {
        File f = File.createTempFile("sheet", ".xls");
        f.deleteOnExit();
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFRow row = book.createSheet().createRow(1);
        row.createCell(2).setCellValue("x");
        row.createCell(0).setCellValue(40);
        // A2 is row 1, column 0, which holds 40, so the formula gives 40 * 0.25 = 10.
        row.createCell(1).setCellFormula("A2*0.25");
        // Row 0, columns 0 to 1.
        row.getSheet().addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
        FileOutputStream out = new FileOutputStream(f);
        book.write(out);
        out.close();
        // A selection at 4,3 lies outside the imported 2x3 grid.
        select(4, 3, 4, 3); // past the sheet's grid
        answer(f);
        menu("从Excel导入...");
        // The import replaces the grid: rows up to the last used row (1), columns up to C.
        assertEquals(2, grid.cells.length);
        assertEquals(3, grid.cells[0].length);
        assertEquals("x", text(1, 2));
        assertEquals("10", text(1, 1)); // a formula's value, as Excel shows it
        assertEquals(2, grid.cells[0][0].colSpan); // a merged region as a span
        menu("全选"); // the menu still opens: the selection was put back into the grid
        assertEquals("0,0 0,1 0,2 1,0 1,1 1,2", selection());
    }

    @Test
    public void inspectorEditsTheTableAndItsCells() {
        mouse(MouseEvent.MOUSE_CLICKED, new Point(3, 3), 1, 1); // the margin: the table in the inspector
        inspect("rowSizes", "40,40,40"); // three rows, filling the table's height
        assertEquals(3, grid.cells.length);
        assertEquals(40, grid.rowHeights[2]);
        mouse(MouseEvent.MOUSE_CLICKED, at(1, 1), 1, 1); // a cell's content
        inspect("borderWidth", "thick"); // no number: 0, as for whole numbers
        inspect("background", "red"); // no colour: none
        assertEquals(0, grid.cells[1][1].getContent().borderWidth, 0);
        assertNull(grid.cells[1][1].getContent().background);
    }

    private void inspect(String key, String value) {
        JTable t = (JTable) first(ctx.inspector, JTable.class);
        for (int i = 0; i < t.getRowCount(); i++) {
            // Every row whose key matches gets the value.
            if (t.getValueAt(i, 0).equals(key)) {
                t.setValueAt(value, i, 1);
            }
        }
    }

    @Test
    public void spansPastTheGridLoadAndDelete() {
        TableData data = new TableData(ctx.getDocument());
        data.setGridSize(3, 2);
        Cell wide = new Cell(ctx.getDocument());
        wide.column = 1;
        wide.rowSpan = 2;
        wide.colSpan = 3; // one column past the grid
        data.children.add(wide);
        // The span starts at 0,1 with a rowSpan of 2, so it covers 1,1 too.
        grid = (TableGrid) BaseElement.create(ctx, data);
        assertSame(wide, grid.cells[1][1].mergedInto);
        grid.deleteRows(); // row 0: the span starting there is dissolved
        assertEquals(2, grid.cells.length);
        assertNull(grid.cells[0][1].mergedInto);
        grid = new TableGrid(ctx, data);
        grid.selectAll();
        grid.deleteColumns(); // all: one column is left
        assertEquals(1, grid.cells[0].length);
    }
}
