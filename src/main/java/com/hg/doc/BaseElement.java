package com.hg.doc;

import com.hg.swing.InputDialogs;
import com.hg.util.Colors;
import com.hg.util.HgException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JColorChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * The view of one element: it paints its model inside a margin of one grid step, where its
 * handles lie. Elements inside an element (a cell editor) are its child components.
 */
public class BaseElement extends PageView implements DropTargetListener, DragGestureListener {

    /** The cell types, in the order of TableGrid.setCellType's branches. */
    public static final String[] typeNames = {"text", "element", "triangle", "freehand",
        "rectangle", "ellipse", "star", "line3", "field", "logo", "checkbox", "line2", "line1",
        "table", "ornament", "func", "softkeyboard", "customshape", "svg", "ad", "textfield",
        "cell", "barcode", "table2d", "dropdown", "scroll"};

    /**
     * The index of each entry is its action command and its case in tableAction. The last entry is
     * shown only for a freehand anchor cell, so it must stay last.
     */
    private static final String[] TABLE_ACTIONS = {"合并/拆分单元格", "在上方插入行", "在下方插入行",
        "在左侧插入列", "在右侧插入列", "插入多行...", "插入多列...", "删除行", "删除列", "平均分布行",
        "平均分布列", "填充颜色...", "复制", "剪切", "粘贴", "清除", "全选", "从Excel导入...", "编辑路径..."};

    /**
     * There is one entry per TABLE_ACTIONS entry, at the same index. Null means the action has no
     * shortcut.
     */
    private static final String[] ACCELERATORS = {"ctrl M", null, null, null, null, null, null,
        null, null, null, null, null, "ctrl C", "ctrl X", "ctrl V", null, "ctrl A", null, null};

    public ElementModel model;
    /** Views of the model's children that are not layers. */
    public ArrayList childElements = new ArrayList();
    /** LayerView */
    public ArrayList layers = new ArrayList();
    public boolean selected;
    public boolean highlighted;
    public boolean dropping;
    public boolean draggable = true;
    public boolean acceptsFormat = true;
    /** 0-7 the handles in the margin, clockwise from the top left; 8 the inside. */
    public Rectangle[] handles = new Rectangle[9];
    public Rectangle actionArea = new Rectangle();
    protected SelectionBox selectionBox;
    protected Point mousePoint;
    protected Point dragPoint;

    public BaseElement(DocContext context, ElementModel model) {
        super(context);
        this.model = model;
        // Bounds are set first, so the handles exist before any paint or mouse event.
        layoutModel();
        // a table's children are its cells, which TableGrid lays out itself
        for (int i = 0; !(model instanceof TableData) && i < model.children.size(); i++) {
            Object child = model.children.get(i);
            if (child instanceof Layer) {
                layers.add(new LayerView(context, (Layer) child));
            } else {
                // Every child that is not a Layer must be a ShapeModel, or this cast throws.
                childElements.add(create(context, (ShapeModel) child));
            }
        }
        setupListeners();
    }

    /**
     * TableData gives a TableGrid, TextElement a TextFieldView, Cell a CellView,
     * ComplexElementData a ComplexElement, any other model a BaseElement.
     */
    public static BaseElement create(DocContext context, ShapeModel m) {
        if (m instanceof TableData) {
            return new TableGrid(context, (TableData) m);
        } else if (m instanceof TextElement) {
            return new TextFieldView(context, (TextElement) m);
        } else if (m instanceof Cell) {
            return new CellView(context, (Cell) m);
        } else if (m instanceof ComplexElementData) {
            return new ComplexElement(context, (ComplexElementData) m);
        }
        // Any model not matched above must be an ElementModel, or this cast throws.
        return new BaseElement(context, (ElementModel) m);
    }

    /** Places the view where its model says (units to pixels, plus the margin). */
    void layoutModel() {
        int g = context.gridSize();
        // The margin is one grid step on each side. For example, at zoom 1 with grid 4, a 100x40
        // model at 10,20 gets bounds 10,20,108,48.
        setBounds(context.toPixels(model.left), context.toPixels(model.top),
                context.toPixels(model.width) + g * 2, context.toPixels(model.height) + g * 2);
    }

    /** Writes the view's place (only when it lies on a page) and size into the model. */
    void storeBounds() {
        int g = context.gridSize();
        // Only a view placed directly on a page has page coordinates. Inside another element, its
        // location is relative, so left and top are kept.
        if (isOnPage()) {
            model.left = context.toUnits(getX());
            model.top = context.toUnits(getY());
        }
        // The size is rounded back through the zoom. At zoom 1.5 and grid 4, a 158-pixel-wide view
        // gives (158-8)/1.5 = 100 units.
        model.width = context.toUnits(getWidth() - g * 2);
        model.height = context.toUnits(getHeight() - g * 2);
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        int g = context.gridSize();
        // These are the corners and edge midpoints, in the 0-7 order of handles. With width 108
        // and grid 4, the x positions are 0, 52 and 104.
        int[] hx = {0, width / 2 - g / 2, width - g, width - g, width - g, width / 2 - g / 2, 0, 0};
        int[] hy = {0, 0, 0, height / 2 - g / 2, height - g, height - g, height - g, height / 2 - g / 2};
        for (int i = 0; i < 8; i++) {
            handles[i] = new Rectangle(hx[i], hy[i], g, g);
        }
        // The inside area, which excludes the margin on every side, decides between the text and
        // move cursors.
        handles[8] = new Rectangle(g, g, width - g * 2, height - g * 2);
    }

    /**
     * A plain element takes the focus on a press and its typed keys edit its text.
     */
    protected void setupListeners() {
        setFocusable(true);
        selectionBox = new SelectionBox(this, false);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                requestFocus();
            }
        });
        addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                handleKeyTyped(e);
            }
        });
    }

    public SourceModel getSource() {
        return model.source;
    }

    public String getName() {
        return model.getAttribute("name");
    }

    public Serializer syncModel() {
        storeBounds();
        return model;
    }

    protected void paintComponent(Graphics g) {
        int gs = context.gridSize();
        // The child graphics starts at the margin and is clipped to the model's area. After
        // scaling, the model paints from 0,0 in its own units.
        Graphics2D g2 = (Graphics2D) g.create(gs, gs, getWidth() - gs * 2, getHeight() - gs * 2);
        g2.scale(context.zoom(), context.zoom());
        model.paint(g2);
        g2.dispose();
        if (hasFocus()) {
            g.setColor(Color.BLUE);
            // The focus frame lies one pixel outside the model area, on the inner edge of the
            // margin.
            g.drawRect(gs - 1, gs - 1, getWidth() - gs * 2 + 1, getHeight() - gs * 2 + 1);
        }
        selectionBox.paintBox(g);
        if (selected || highlighted) {
            // Handles are painted last so they sit on top of the model and the box.
            drawSelection((Graphics2D) g);
        }
    }

    /**
     * The dotted guide (a dot every grid step) of a frame of r's size at 0,0, so that parts
     * without a border still show in the designer.
     */
    protected void drawBorder(Graphics2D g, Rectangle r, int grid) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(Color.LIGHT_GRAY);
        g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
                new float[] {1, grid - 1}, 0));
        g2.drawRect(0, 0, r.width, r.height);
        g2.dispose();
    }

    protected void drawSelection(Graphics2D g) {
        g.setColor(dropping ? Color.GREEN : Color.BLUE);
        for (int i = 0; i < 8; i++) {
            g.fill(handles[i]);
        }
    }

    protected void select(MouseEvent e) {
        context.elements.setCurrent(this);
        context.inspector.show(this);
    }

    public boolean isOnPage() {
        // An element nested in an element is also a PageView, hence the second test.
        return getParent() instanceof PageView && !(getParent() instanceof BaseElement);
    }

    /** An element holding layers selects its elements with the mouse box. */
    public boolean isContainer() {
        return layers.size() > 0;
    }

    /** An element holding layers or more than one element is pasted as a whole. */
    public boolean isGroup() {
        return layers.size() > 0 || childElements.size() > 1;
    }

    public boolean acceptsSelection() {
        return false;
    }

    /**
     * In painter mode the tool's cursor; else the text cursor inside and the move cursor on the
     * margin.
     */
    protected void updateCursor(MouseEvent e) {
        // Mode 0 is the selection tool. Every other mode paints an element.
        if (context.getMode() != 0) {
            setCursor(context.tool.cursor);
        } else {
            setCursor(Cursor.getPredefinedCursor(handles[8].contains(e.getPoint())
                    ? Cursor.TEXT_CURSOR : Cursor.MOVE_CURSOR));
        }
    }

    /**
     * Moves the element by the drag, in grid steps: while dragging the box shows the new place,
     * the release moves it there. Copying (Ctrl held) goes through drag and drop instead.
     */
    protected void dragSelection(boolean dragging, boolean copy) {
        if (!draggable || mousePoint == null || dragPoint == null) {
            return;
        }
        int g = context.gridSize();
        // Integer division truncates toward zero to whole grid steps. With grid 4, a drag of 9
        // gives 8 and a drag of -7 gives -4.
        int dx = (dragPoint.x - mousePoint.x) / g * g;
        int dy = (dragPoint.y - mousePoint.y) / g * g;
        if (dragging) {
            selectionBox.setActive(true);
            // The box is positioned inside this view, offset by the margin g.
            selectionBox.setBounds(g + dx, g + dy, getWidth() - g * 2, getHeight() - g * 2);
        } else if (selectionBox.isActive()) {
            setLocation(getX() + dx, getY() + dy);
            storeBounds();
        }
    }

    /** The element the current painter tool puts down. */
    protected BaseElement getPainterSource() {
        return context.tool.painter();
    }

    protected void finishEditing() {
    }

    /**
     * Typed keys edit the model's text; Enter or Escape ends the edit of the element this one
     * is the editor in.
     */
    protected void handleKeyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        String text = model.toString();
        // Enter arrives as '\n' and Escape as char 27 in keyTyped. Both only end the owner's edit
        // and never change the text.
        if (c == '\n' || c == KeyEvent.VK_ESCAPE) {
            if (getParent() instanceof BaseElement) {
                BaseElement owner = (BaseElement) getParent();
                owner.finishEditing();
                owner.requestFocus();
                owner.repaint();
            }
        } else if (c == KeyEvent.VK_BACK_SPACE) {
            // Backspace on empty text does nothing.
            if (text.length() > 0) {
                ElementModel.setText(model, text.substring(0, text.length() - 1));
            }
        } else if (c >= ' ' && c != KeyEvent.VK_DELETE && !e.isControlDown() && !e.isAltDown()) {
            ElementModel.setText(model, text + c);
        }
        repaint();
    }

    /** A Color is written "#rrggbb", a Font as Font.decode reads it. */
    static String valueOf(Object value) {
        if (value instanceof Color) {
            return Colors.format((Color) value);
        } else if (value instanceof Font) {
            Font f = (Font) value;
            String[] styles = {"PLAIN", "BOLD", "ITALIC", "BOLDITALIC"};
            // This is indexed by Font.getStyle: 0 plain, 1 bold, 2 italic, 3 both. For example,
            // "Serif-BOLD-12".
            return f.getFamily() + "-" + styles[f.getStyle()] + "-" + f.getSize();
        }
        // A null value is stored as the empty string.
        return value == null ? "" : value.toString();
    }

    public void applyProperty(String key, Object value) {
        model.setAttribute(key, valueOf(value));
        model.invalidate();
        repaint();
    }

    public void applyStyle(String key, Object style) {
        setStyle(key, style);
    }

    public void setStyle(String key, Object style) {
        applyProperty(key, style);
    }

    public void applyTextProperty(String key, Object value) {
        setTextProperty(key, value);
    }

    public void setTextProperty(String key, Object value) {
        applyProperty(key, value);
    }

    public boolean isKeyboard(BaseElement b) {
        return b.model instanceof SoftKeyboardModel;
    }

    /** The element's input takes this soft keyboard (by name). */
    public void setKeyboard(SoftKeyboardModel keyboard) {
        model.setAttribute("keyboard", keyboard.getAttribute("name"));
    }

    /**
     * An element copied by the designer goes to pasteModel, text to pasteText.
     */
    public void pasteTransferable(Transferable t, Point location) {
        try {
            if (t.isDataFlavorSupported(ElementTransferable.ELEMENT_FLAVOR)) {
                // The element flavor carries the model as XML text, which is parsed into a whole
                // source model.
                pasteModel(SourceModelXml.fromXml((String) t
                        .getTransferData(ElementTransferable.ELEMENT_FLAVOR)), location);
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                pasteText((String) t.getTransferData(DataFlavor.stringFlavor));
            }
        } catch (Exception e) {
            // Any failure, including a malformed transfer, is shown to the user and nothing is
            // pasted.
            InputDialogs.showError(e);
        }
    }

    protected void pasteText(String text) {
        ElementModel.setText(model, text);
        repaint();
    }

    /** A plain element takes no elements. */
    protected void pasteModel(SourceModel source, Point location) {
    }

    public Object clone() {
        try {
            // syncModel first writes the view's current bounds into the model that gets copied.
            return create(context, (ShapeModel) Serializer.copy(getSource(), syncModel()));
        } catch (HgException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For a table (mode 1): its cell actions, the cell types and, for a freehand cell, the path
     * editor. Other elements have no menu.
     */
    protected void preparePopup(JPopupMenu menu, int mode) {
        menu.removeAll();
        // Returning here leaves the menu empty.
        if (mode != 1 || !(this instanceof TableGrid)) {
            return;
        }
        final TableGrid t = (TableGrid) this;
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String c = e.getActionCommand();
                if (c.startsWith("type:")) {
                    if (t.getComponentCount() > 0) { // a cell is being edited
                        // substring(5) strips the "type:" prefix.
                        t.convertCellType((BaseElement) t.getComponent(0), c.substring(5));
                    } else {
                        t.setCellType(c.substring(5));
                    }
                } else {
                    tableAction(t, Integer.parseInt(c));
                }
            }
        };
        JMenu types = new JMenu("单元格类型");
        for (int i = 0; i < typeNames.length; i++) {
            JMenuItem item = types.add(typeNames[i]);
            item.setActionCommand("type:" + typeNames[i]);
            item.addActionListener(l);
        }
        // The path editor, the last action, is offered only when the anchor cell holds a freehand
        // model.
        int n = anchorContent(t) instanceof FreehandModel ? TABLE_ACTIONS.length
                : TABLE_ACTIONS.length - 1;
        for (int i = 0; i < n; i++) {
            // Separators are placed before actions 1, 7, 11, 12 and 15, grouping the menu.
            if (i == 1 || i == 7 || i == 11 || i == 12 || i == 15) {
                menu.addSeparator();
            }
            JMenuItem item = menu.add(TABLE_ACTIONS[i]);
            item.setActionCommand(String.valueOf(i));
            item.setAccelerator(ACCELERATORS[i] == null ? null
                    : KeyStroke.getKeyStroke(ACCELERATORS[i]));
            item.addActionListener(l);
            // The cell types submenu follows the fill colour action.
            if (i == 11) {
                menu.add(types);
            }
        }
    }

    private static ElementModel anchorContent(TableGrid t) {
        // Cells are indexed [row][column], so y comes first.
        return t.cells[t.anchorCell.y][t.anchorCell.x].getContent();
    }

    private void tableAction(TableGrid t, int action) {
        switch (action) {
        case 0: t.mergeOrSplitSelection(); break;
        case 1: t.insertRowBelow(); break;
        case 2: t.insertRowAfterSelection(); break;
        case 3: t.insertColumn(); break;
        case 4: t.insertColumnAfterSelection(); break;
        case 5: t.promptInsertRows(); break;
        case 6: t.promptInsertColumns(); break;
        case 7: t.deleteRows(); break;
        case 8: t.deleteColumns(); break;
        case 9: t.distributeRowsEvenly(false); break;
        case 10: t.distributeColumnsEvenly(false); break;
        case 11:
            Color c = JColorChooser.showDialog(context, "填充颜色", Color.WHITE);
            if (c != null) {
                t.setFillColor(Colors.format(c));
            }
            break;
        case 12: t.copySelection(); break;
        case 13: t.cutSelection(); break;
        case 14: t.pasteClipboard(); break;
        case 15: t.clearCells(); break;
        case 16: t.selectAll(); break;
        case 17: t.importFromExcel(); break;
        // Action 18, the path editor, reachable only from the last menu entry.
        default:
            ElementModel m = anchorContent(t);
            String path = PathEditor.edit(context, m.getAttribute("path"));
            // Null means the editor was cancelled, and the path stays as it was.
            if (path != null) {
                m.setAttribute("path", path);
                m.invalidate();
            }
        }
        // Refreshes the inspector so it shows the changed attributes.
        context.refresh();
        t.repaint();
    }

    /**
     * Ctrl held on the margin drags a copy of the element (e.g. into a table cell).
     */
    public void dragGestureRecognized(DragGestureEvent e) {
        // A copy drag starts only from the margin (move cursor) with Ctrl held. Plain drags move
        // the element through dragSelection.
        if (getCursor().getType() == Cursor.MOVE_CURSOR
                && (e.getTriggerEvent().getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
            // The element travels as the only child of a holder model under the same source.
            ElementModel holder = new ElementModel(getSource());
            holder.children.add(syncModel());
            e.startDrag(null, new ElementTransferable(holder));
        }
    }

    public void dragEnter(DropTargetDragEvent e) {
    }

    public void dragOver(DropTargetDragEvent e) {
    }

    public void dropActionChanged(DropTargetDragEvent e) {
    }

    public void dragExit(DropTargetEvent e) {
        // Clears the green drop highlight once the drag leaves.
        dropping = false;
        repaint();
    }

    public void drop(DropTargetDropEvent e) {
    }
}
