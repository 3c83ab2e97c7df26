/*
 * Builds the designer frame around one Document whose first page holds a 5×4 TableGrid. Toolbar
 * controls act on the view stored by setFocused and then call refresh. refresh re-reads the
 * inspector's rows from the shown object and repaints the document view. The inspector writes
 * edited values back into the model and re-lays out the view. Inner helper classes share the
 * frame's state: the current element, the chosen tool mode (the combo box index), known source
 * models, and the zoom factor. toPixels and toUnits use the zoom to convert between model units
 * and screen pixels.
 */
package com.hg.doc;

import com.hg.swing.FontChoice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.DefaultTableModel;

/**
 * The designer's window: the param tree on the left, the document's page with a table in the
 * middle, the inspector on the right, the tools above.
 */
public class DocContext extends JFrame {

    /** The element views and the current one. */
    public class Elements {
        /**
         * Every view passed to register, in the order registered; nothing here removes entries.
         */
        public ArrayList all = new ArrayList();
        public BaseElement current;

        public void register(BaseElement e) {
            all.add(e);
        }

        /**
         * The previous current view loses its selected flag and is repainted, so at most one view
         * set through here shows as selected. Passing null clears the selection.
         */
        public void setCurrent(BaseElement e) {
            if (current != null && current != e) {
                current.selected = false;
                current.repaint();
            }
            current = e;
            if (e != null) {
                e.selected = true;
                e.repaint();
            }
        }
    }

    /** The element the typed keys go to. */
    public class KeyTarget {
        public BaseElement target;

        /**
         * Stores the target and requests focus, so typed keys reach that element's key listener.
         */
        public void attach(BaseElement e) {
            target = e;
            e.requestFocus();
        }
    }

    /** The tool choice: 0 selects, the others paint an element into a cell. */
    public class Tool {
        public Cursor cursor = Cursor.getDefaultCursor();
        /**
         * The item's index is the mode: 0 is selection, and 1–5 are the painter tools that painter
         * maps to models.
         */
        JComboBox box = new JComboBox(new String[] {"选择", "矩形", "椭圆", "三角形", "星形", "直线"});

        Tool() {
            box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Any painting mode gets the cross cursor, which BaseElement.updateCursor
                    // shows when the mode is not 0.
                    cursor = getMode() == 0 ? Cursor.getDefaultCursor() : PageView.crossCursor;
                }
            });
        }

        public void reset() {
            box.setSelectedIndex(0);
        }

        /**
         * Only valid in a painting mode, because getMode() - 1 turns modes 1–5 into indices 0–4;
         * mode 2, for example, yields an EllipseModel view. All five models are built on each
         * call, and only one is used.
         */
        BaseElement painter() {
            ElementModel[] m = {new RectangleModel(document), new EllipseModel(document),
                new TriangleModel(document), new StarModel(document), new Line1Model(document)};
            return BaseElement.create(DocContext.this, m[getMode() - 1]);
        }
    }

    /** The source models the designer knows: the document and those of pasted elements. */
    public class SourceManager {
        public ArrayList sources = new ArrayList();

        /**
         * contains compares with equals, so registering the same source twice leaves a single
         * entry.
         */
        public void register(SourceModel s) {
            if (!sources.contains(s)) {
                sources.add(s);
            }
        }
    }

    public class SelectionModel {
        public ElementModel selected;

        public void select(ElementModel m) {
            selected = m;
            inspector.show(m);
        }
    }

    /** The attributes of what is shown (an element view or a model); values can be edited. */
    public class Inspector extends JScrollPane {
        /**
         * The object last passed to show (a view or a model); refresh re-shows it.
         */
        Object shown;
        private ElementModel model;
        private DefaultTableModel rows = new DefaultTableModel(new String[] {"属性", "值"}, 0) {
            // Only the value column is editable; the attribute names in column 0 are fixed.
            public boolean isCellEditable(int row, int column) {
                return column == 1;
            }

            // For a table, the view's state is first written into the model. loadModel then
            // rebuilds the grid from the updated model, so the rebuild starts from what the view
            // showed.
            public void setValueAt(Object value, int row, int column) {
                super.setValueAt(value, row, column);
                TableGrid table = shown instanceof TableGrid ? (TableGrid) shown : null;
                if (table != null) {
                    table.syncModel();
                }
                // The edited value is a string from the JTable editor, and the key is the
                // attribute name in column 0 of the same row.
                model.setAttribute((String) getValueAt(row, 0), (String) value);
                model.invalidate();
                if (table != null) {
                    table.loadModel((TableData) model); // its sizes and cells anew
                }
                // Re-places the view from the model's fields after the attribute change.
                if (shown instanceof BaseElement) {
                    ((BaseElement) shown).layoutModel();
                }
                view.repaint();
            }
        };

        Inspector() {
            JTable table = new JTable(rows);
            // Ends an open cell edit when the table loses focus, so the typed value still reaches
            // setValueAt.
            table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
            setViewportView(table);
            // BorderLayout.EAST uses only the 220 width and stretches the height.
            setPreferredSize(new Dimension(220, 0));
        }

        public void show(Object o) {
            shown = o;
            if (o instanceof BaseElement) {
                ((BaseElement) o).syncModel();
                ((BaseElement) o).storeBounds();
                model = ((BaseElement) o).model;
            } else {
                model = (ElementModel) o;
            }
            // Rows are cleared before refilling, so repeated show calls do not pile up rows.
            rows.setRowCount(0);
            // The TreeMap copy lists the attributes in key order, so the rows stay in a stable
            // order across refreshes.
            Iterator it = new TreeMap(model.getAttributes()).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                rows.addRow(new Object[] {e.getKey(), e.getValue()});
            }
        }
    }

    public Elements elements = new Elements();
    public KeyTarget keyTarget = new KeyTarget();
    public Tool tool = new Tool();
    public SourceManager sourceManager = new SourceManager();
    public SelectionModel selectionModel = new SelectionModel();
    public Inspector inspector;
    private Document document = new Document();
    private DocumentView view;
    /**
     * The view that toolbar actions apply to; the constructor sets it to the table.
     */
    private PageView focused;
    private JPopupMenu popupMenu = new JPopupMenu();
    private JTextField textSource = new JTextField(12);
    private FontChoice fontSource = new FontChoice();
    private double zoom = 1.0;

    /**
     * A new document whose one page holds a table of 5 rows and 4 columns.
     */
    public DocContext() {
        super("文档设计器");
        sourceManager.register(document);
        inspector = new Inspector();
        view = new DocumentView(this);
        // The table starts at 40,40 in model units, 320 wide and 120 high, with 5 rows and 4
        // columns.
        TableData data = new TableData(document);
        data.left = 40;
        data.top = 40;
        data.width = 320;
        data.height = 120;
        data.setGridSize(5, 4);
        document.elements.add(data);
        // create returns a TableGrid here because data is a TableData.
        final TableGrid table = (TableGrid) BaseElement.create(this, data);
        view.addPage().add(table);
        setFocused(table);
        ParamTreePanel tree = new ParamTreePanel(this);
        tree.loadDocument(document.getSourceModel());

        JToolBar bar = new JToolBar();
        bar.add(tool.box);
        final AlignPopup align = new AlignPopup();
        align.setText("对齐");
        align.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Toolbar actions do nothing unless the focused view is a BaseElement.
                if (focused instanceof BaseElement) {
                    ((BaseElement) focused).applyProperty("align", align.getValue());
                    refresh();
                }
            }
        });
        bar.add(align);
        JButton fill = new JButton("填充");
        fill.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color c = JColorChooser.showDialog(DocContext.this, "填充颜色", Color.WHITE);
                if (c != null && focused instanceof BaseElement) {
                    ((BaseElement) focused).applyStyle("fillColor", c);
                    refresh();
                }
            }
        });
        bar.add(fill);
        // Buttons that cannot take focus leave keyboard focus on the element being edited.
        align.setFocusable(false);
        fill.setFocusable(false);
        fontSource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (focused instanceof BaseElement) {
                    ((BaseElement) focused).applyTextProperty("font", fontSource.getFontSettings());
                    refresh();
                }
            }
        });
        bar.add(fontSource);
        textSource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Enter in the text field writes to the table's cells directly, not to the focused
                // view.
                table.setCellText(textSource.getText());
                refresh();
            }
        });
        bar.add(textSource);

        final JMenu menu = new JMenu("表格");
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                // Rebuilt on each open, so the path item follows the current anchor cell's
                // content.
                table.preparePopup(menu.getPopupMenu(), 1);
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        // filled once now, so that its keys work before it is first opened
        table.preparePopup(menu.getPopupMenu(), 1);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);

        getContentPane().add(bar, BorderLayout.NORTH);
        getContentPane().add(tree, BorderLayout.WEST);
        JScrollPane scroll = new JScrollPane(view);
        // the arrow keys move in the table, they do not scroll the page
        scroll.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(inspector, BorderLayout.EAST);
        setSize(1100, 760);
    }

    public static void main(String[] args) {
        DocContext frame = new DocContext();
        frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
        frame.setVisible(true);
    }

    /**
     * Rounds to the nearest pixel. At zoom 1.5, 7 units become 10.5 → 11 pixels, and toUnits(11)
     * gives 7.33 → 7, so the round trip returns to the starting value.
     */
    public int toPixels(int units) {
        return (int) Math.round(units * zoom);
    }

    public int toUnits(int pixels) {
        return (int) Math.round(pixels / zoom);
    }

    /**
     * A fixed 4 pixels. It is both the width of each view's handle margin and the snap step for
     * dragging.
     */
    public int gridSize() {
        return 4;
    }

    public double zoom() {
        return zoom;
    }

    public void setFocused(PageView view) {
        focused = view;
    }

    public PageView getFocused() {
        return focused;
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Reads the live selection of the tool combo box, so a mode change takes effect at once.
     */
    public int getMode() {
        return tool.box.getSelectedIndex();
    }

    /**
     * Re-showing the inspector picks up attributes that the toolbar or menu actions changed.
     */
    public void refresh() {
        if (inspector.shown != null) {
            inspector.show(inspector.shown);
        }
        view.repaint();
    }

    /**
     * A default cell of 60×20 model units, converted to pixels at the current zoom.
     */
    public Dimension getDefaultCellSize() {
        return new Dimension(toPixels(60), toPixels(20));
    }

    public Document getDocument() {
        return document;
    }

    public JComponent getView() {
        return view;
    }

    public JTextField getTextSource() {
        return textSource;
    }

    public FontChoice getFontSource() {
        return fontSource;
    }
}
