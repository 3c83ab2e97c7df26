package com.hg.doc;

import com.hg.util.DbConnection;

import java.awt.GridLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A group of the param tree: "params" (InnerParam), "dbconns" (DbConnection) or "rowsets"
 * (DocRowSet). Its children hold the items of the document's source model as user objects.
 */
public class DocTreeNode extends DefaultMutableTreeNode {
    /** The public String fields each group's dialog edits, and their labels. */
    private static final String[][] FIELDS = {
        {"name", "type", "value", "description"},
        {"name", "driver", "url", "user", "password"},
        {"name", "connection", "sql"}};
    /**
     * Each row and column matches FIELDS one for one, because showDialog indexes both arrays with
     * the same group and field index.
     */
    private static final String[][] LABELS = {
        {"名称", "类型", "值", "说明"},
        {"名称", "驱动", "URL", "用户", "密码"},
        {"名称", "数据连接", "SQL"}};

    public String groupType;
    private DocTreeModel model;

    public DocTreeNode(DocTreeModel model, String groupType, String title) {
        super(title);
        this.model = model;
        this.groupType = groupType;
    }

    /** Rebuilds the children from the document's source model and tells the tree. */
    public void load() {
        removeAllChildren();
        // Params come from a list; connections and rowsets come from HashMaps keyed by name, shown
        // in the map's iteration order.
        Collection items = groupType.equals("params") ? model.source.params
                : map().values();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            // False makes every item a leaf, unlike the groups.
            add(new DefaultMutableTreeNode(it.next(), false));
        }
        refresh();
    }

    /** Tells the tree model that this group's children changed. */
    public void refresh() {
        model.nodeStructureChanged(this);
    }

    /** Edits the item in a dialog; a renamed connection or rowset keeps its place under the new name. */
    public void edit(Object item) {
        String oldName = text(item, "name");
        // Params need no rekeying because they are held in a list, not a map.
        if (showDialog(item, "编辑") && !groupType.equals("params")) {
            // Keys and values are copied out before the clear; both come from the same unchanged
            // map, so index i pairs a key with its value.
            Object[] keys = map().keySet().toArray();
            Object[] values = map().values().toArray();
            map().clear();
            for (int i = 0; i < keys.length; i++) {
                // For example, key "a" edited to "b" goes back as "b"; a new name equal to another
                // key replaces that entry.
                map().put(keys[i].equals(oldName) ? text(item, "name") : keys[i], values[i]);
            }
        }
    }

    /** Asks for a new item in the same dialog and adds it to the document. */
    public void addItem() {
        Object item = groupType.equals("params") ? new InnerParam()
                : groupType.equals("dbconns") ? new DbConnection() : new DocRowSet();
        if (showDialog(item, "添加")) {
            if (groupType.equals("params")) {
                model.source.params.add(item);
            } else {
                // The item is keyed by the name given in the dialog; an existing name is replaced.
                map().put(text(item, "name"), item);
            }
        }
    }

    private HashMap map() {
        // Every group but dbconns gets rowsets, so this is only called for non-params groups.
        return groupType.equals("dbconns") ? model.source.connections : model.source.rowsets;
    }

    /** A text field for each of the item's fields; OK writes them back and returns true. */
    boolean showDialog(Object item, String title) {
        // This is the row of FIELDS and LABELS; any type other than params or dbconns counts as
        // rowsets.
        int g = groupType.equals("params") ? 0 : groupType.equals("dbconns") ? 1 : 2;
        // Two columns, a label and then its box, with as many rows as needed.
        JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));
        JTextField[] boxes = new JTextField[FIELDS[g].length];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = FIELDS[g][i].equals("password") ? new JPasswordField(20) : new JTextField(20);
            boxes[i].setText(text(item, FIELDS[g][i]));
            panel.add(new JLabel(LABELS[g][i]));
            panel.add(boxes[i]);
        }
        // Cancel or close returns before any field is written, so the item stays unchanged.
        if (JOptionPane.showConfirmDialog(model.context, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return false;
        }
        try {
            for (int i = 0; i < boxes.length; i++) {
                // Fields are set by name, so item classes need public String fields with exactly
                // these names.
                item.getClass().getField(FIELDS[g][i]).set(item, boxes[i].getText());
            }
        } catch (Exception e) { // the fields above are public Strings
            throw new RuntimeException(e);
        }
        return true;
    }

    private static String text(Object item, String field) {
        try {
            // A missing or non-String field ends in a RuntimeException.
            return (String) item.getClass().getField(field).get(item);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
