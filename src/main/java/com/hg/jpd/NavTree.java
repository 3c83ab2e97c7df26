package com.hg.jpd;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/** Navigation tree: each document of the file and its pages; picking one shows it */

public class NavTree extends JScrollPane
{
    private JpdViewer viewer;
    private Document document;
    /**
     * listed holds the documents the tree was last built from.
     */
    private ArrayList documents, listed = new ArrayList();
    private JTree tree = new JTree(new DefaultMutableTreeNode());

    public NavTree(ArrayList documents, JpdViewer viewer)
    {
        this.viewer = viewer;
        this.documents = documents;

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        setViewportView(tree);

        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // clearSelection also fires this with a null path, which show ignores.
                show(e.getNewLeadSelectionPath());
            }
        });

        // a click on the node already selected shows its page again
        tree.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                TreePath tp = tree.getPathForLocation(e.getX(), e.getY());

                if(tp != null && tp.equals(tree.getSelectionPath())) show(tp);
            }
        });
    }

    public void setDocument(Document doc)
    {
        document = doc;

        // built again only for other documents, not when picking one of them sets it
        if(documents.equals(listed)) return;

        // This is a copy, so a later change to documents differs from it and causes a rebuild.
        listed = new ArrayList(documents);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        for(int d=0; d < listed.size(); d++)
        {
            Document dd = (Document)listed.get(d);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                dd.name.length() > 0 ? dd.name : Resource.getString("Document"));

            for(int i=0; i < dd.pageCount; i++)
            {
                node.add(new DefaultMutableTreeNode(Resource.getString("Page") + " " + (i + 1)));
            }

            root.add(node);
        }

        tree.setModel(new DefaultTreeModel(root));

        // getRowCount grows as rows expand, so every document node ends up open.
        for(int i=0; i < tree.getRowCount(); i++) tree.expandRow(i);
    }

    public Document getDocument()
    {
        return document;
    }

    /** path: the labels of the nodes under the root, e.g. {"Sample", "Page 3"} */
    public void navTo(String[] path)
    {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getModel().getRoot();

        for(int i=0; i < path.length; i++)
        {
            DefaultMutableTreeNode child = null;

            for(int k=0; k < node.getChildCount() && child == null; k++)
            {
                // Labels are matched by text, so with two documents of the same name the first one
                // wins.
                if(path[i].equals(node.getChildAt(k).toString()))
                {
                    child = (DefaultMutableTreeNode)node.getChildAt(k);
                }
            }

            // An unknown label stops here without changing the selection.
            if(child == null) return;

            node = child;
        }

        // selecting the path shows its page, even when it was selected already
        TreePath tp = new TreePath(node.getPath());
        tree.clearSelection();
        tree.setSelectionPath(tp);
        tree.scrollPathToVisible(tp);
    }

    private void show(TreePath tp)
    {
        // root, document[, page]: a document shows its first page
        if(tp == null || tp.getPathCount() < 2) return;

        // Path component 1 is the document node, and 2 is the page.
        TreeNode doc = (TreeNode)tp.getPathComponent(1);

        // The document's place under the root is its index. Page nodes were added in order, so a
        // page's index is its page number from 0.
        viewer.navTo(doc.getParent().getIndex(doc),
            tp.getPathCount() > 2 ? doc.getIndex((TreeNode)tp.getPathComponent(2)) : 0, 0);
    }
}
