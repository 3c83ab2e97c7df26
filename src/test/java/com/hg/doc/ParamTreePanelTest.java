/*
 * Exercises the parameter tree panel of a document window through its named actions: adding,
 * editing, deleting, copying, cutting, pasting and reloading params, connections and row sets.
 * Each test opens a fresh window, changes its source model directly or through the tree, and
 * checks both the model and the tree's row count. Dialogs the actions open are answered ahead of
 * time by a timer from EventThread.answer, since a modal dialog would otherwise block the action
 * call.
 */
package com.hg.doc;

import static org.junit.Assert.*;

import com.hg.util.DbConnection;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class ParamTreePanelTest {
    /** Every test runs on the event thread, as the window's own calls do; none may hang. */
    @Rule
    public TestRule rules = EventThread.rule();
    private DocContext frame;
    private ParamTreePanel panel;
    private DocTree tree;
    private DocTreeModel model;
    private SourceModel doc;
    /**
     * The system clipboard, shared with other programs; the copy and paste tests overwrite it.
     */
    private Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    /**
     * Finds the panel and its tree inside the opened window and keeps the document's source model,
     * so tests can change it without going through the UI.
     */
    @Before
    public void setUp() {
        frame = new DocContext();
        frame.setVisible(true);
        panel = (ParamTreePanel) EventThread.all(frame, ParamTreePanel.class).get(0);
        tree = (DocTree) EventThread.all(panel, DocTree.class).get(0);
        model = (DocTreeModel) tree.getModel();
        doc = frame.getDocument().getSourceModel();
    }

    @After
    public void tearDown() {
        frame.dispose();
    }

    @Test
    public void addGoesToTheSelectedGroup() {
        tree.setSelectionRow(0); // the root: the new item goes to the first group
        add(null, new String[] {"a", "string", "1"});
        // Each add fills the dialog's fields with its texts in order; with a group selected, the
        // new item lands in that group.
        add(model.connsNode, new String[] {"db", "org.h2.Driver", "jdbc:h2:mem:x"});
        add(model.rowsetsNode, new String[] {"rs", "db", "select 1"});
        assertEquals("a", ((InnerParam) doc.params.get(0)).name);
        assertEquals("jdbc:h2:mem:x", ((DbConnection) doc.connections.get("db")).url);
        assertEquals("select 1", ((DocRowSet) doc.rowsets.get("rs")).sql);
        assertEquals(7, tree.getRowCount()); // root, three groups, three items
    }

    @Test
    public void editRenamesAConnectionInPlace() {
        conn("db");
        conn("db2");
        // Items put straight into the model stay out of the tree until loadDocument rebuilds it.
        panel.loadDocument(doc);
        tree.setSelectionPath(item(model.connsNode, 0));
        answer(new String[] {"main"});
        act("edit");
        // The renamed key keeps its first place in the map's order, and the object's own name
        // follows the new key.
        assertEquals("[main, db2]", doc.connections.keySet().toString());
        assertEquals("main", ((DbConnection) doc.connections.get("main")).name);
    }

    @Test
    public void deleteOneGroupOrMixedParents() {
        param("a", "1");
        param("b", "2");
        conn("db");
        panel.loadDocument(doc);
        tree.setSelectionPath(item(model.paramsNode, 0));
        act("del");
        assertEquals("b", names());
        // With items of two groups selected, delete removes each one from its own list.
        tree.setSelectionPaths(new TreePath[] {item(model.paramsNode, 0), item(model.connsNode, 0)});
        act("del");
        assertEquals("", names());
        assertEquals(0, doc.connections.size());
        // The root and the three groups, now all empty.
        assertEquals(4, tree.getRowCount());
    }

    @Test
    public void copyPasteMergesByNameKeepingOrder() throws Exception {
        param("a", "1");
        param("b", "2");
        panel.loadDocument(doc);
        tree.setSelectionPaths(new TreePath[] {item(model.paramsNode, 0), item(model.paramsNode, 1)});
        act("copy");
        DataFlavor[] flavors = clipboard.getContents(null).getTransferDataFlavors();
        assertSame(DocFlavors.sourceModelFlavor, flavors[0]);
        // Besides the internal flavor, the copy carries plain text with one "name: type = value"
        // line per item.
        assertEquals("a: string = 1\nb: string = 2",
                clipboard.getContents(null).getTransferData(DataFlavor.stringFlavor));
        ((InnerParam) doc.params.get(0)).value = "9";
        doc.params.set(1, newParam("x", "3"));
        act("paste");
        // Paste replaces a by name in place, putting back the copied value 1 over the changed 9,
        // and appends b, which no longer exists.
        assertEquals("a,x,b", names());
        assertEquals("1", ((InnerParam) doc.params.get(0)).value);
        // The tree follows the model after paste without a reload.
        assertEquals(3, model.paramsNode.getChildCount());
        clipboard.setContents(new StringSelection("a"), null); // text of other programs: nothing
        doc.params.clear();
        act("paste");
        assertEquals("", names());
    }

    @Test
    public void cutRemovesAndPastesBack() {
        param("a", "1");
        param("b", "2");
        panel.loadDocument(doc);
        tree.setSelectionPath(item(model.paramsNode, 0));
        act("cut");
        assertEquals("b", names());
        act("paste");
        assertEquals("b,a", names());
    }

    @Test
    public void importBuiltInParamTwice() {
        AbstractButton button = null;
        ArrayList buttons = EventThread.all(panel, AbstractButton.class);
        for (int i = 0; i < buttons.size(); i++) {
            if (((AbstractButton) buttons.get(i)).getAction() == panel.actions.get("addInnerParam")) {
                button = (AbstractButton) buttons.get(i);
            }
        }
        button.doClick();
        // Clicking the button opens a popup menu, which stands first on the menu selection path.
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        assertTrue(menu.getComponentCount() >= 4);
        ((JMenuItem) menu.getComponent(0)).doClick();
        assertEquals("today", names());
        button.doClick();
        // Schedules OK for the message shown when the same built-in param is picked again; the
        // model keeps a single copy.
        answer(new String[0]); // "参数today已经存在"
        ((JMenuItem) menu.getComponent(0)).doClick();
        assertEquals("today", names());
        assertEquals(1, model.paramsNode.getChildCount());
    }

    @Test
    public void refreshReloadsTheSelectedGroup() {
        param("a", "1");
        tree.setSelectionPath(new TreePath(model.paramsNode.getPath()));
        act("refresh");
        // The root, three groups and the param added after the window opened, which only the
        // refresh brings in.
        assertEquals(5, tree.getRowCount());
    }

    @Test
    public void reloadTreeReloadsOneGroup() {
        conn("db");
        panel.reloadTree("conn");
        assertEquals(5, tree.getRowCount());
        // Row 3 is the connection under the second group, so the empty params group comes first.
        assertEquals("db", tree.getPathForRow(3).getLastPathComponent().toString());
    }

    @Test
    public void loadDocumentShowsItAndSelectsTheParams() {
        param("a", "1");
        conn("db");
        panel.loadDocument(doc);
        // The root, three groups, one param and one connection.
        assertEquals(6, tree.getRowCount());
        assertSame(model.paramsNode, tree.getSelectionPath().getLastPathComponent());
    }

    @Test
    public void ctrlCAndCtrlVInTheTree() {
        param("a", "1");
        panel.loadDocument(doc);
        tree.setSelectionPath(item(model.paramsNode, 0));
        key(KeyEvent.VK_C);
        doc.params.clear();
        key(KeyEvent.VK_V);
        assertEquals("a", names());
    }

    private void key(int code) {
        // A Ctrl key press sent straight to the tree, so that its key bindings run copy and paste.
        tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                KeyEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED));
    }

    private void add(DocTreeNode group, String[] texts) {
        if (group != null) {
            tree.setSelectionPath(new TreePath(group.getPath()));
        }
        // The answer is scheduled before the action, since the action's modal dialog blocks until
        // answered.
        answer(texts);
        act("add");
    }

    /**
     * Runs a panel action by its key in the actions map, as a menu item or button would.
     */
    private void act(String name) {
        ((Action) panel.actions.get(name)).actionPerformed(new ActionEvent(panel, 0, name));
    }

    /** Fills the next dialog's text fields and presses OK. */
    private void answer(String[] texts) {
        // Uses the look and feel's own OK label, so the button is found in any locale.
        EventThread.answer(null, texts, UIManager.getString("OptionPane.okButtonText"));
    }

    /**
     * The path to the i-th child of a group, for selecting one item.
     */
    private TreePath item(DocTreeNode group, int i) {
        return new TreePath(((javax.swing.tree.DefaultMutableTreeNode) group.getChildAt(i)).getPath());
    }

    /**
     * Param names in model order, joined by commas; empty when there are none.
     */
    private String names() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < doc.params.size(); i++) {
            s.append(i > 0 ? "," : "").append(((InnerParam) doc.params.get(i)).name);
        }
        return s.toString();
    }

    private static InnerParam newParam(String name, String value) {
        InnerParam p = new InnerParam();
        p.name = name;
        p.value = value;
        return p;
    }

    /**
     * Adds straight to the model, bypassing the tree.
     */
    private void param(String name, String value) {
        doc.params.add(newParam(name, value));
    }

    private void conn(String name) {
        DbConnection c = new DbConnection();
        c.name = name;
        doc.connections.put(name, c);
    }
}
