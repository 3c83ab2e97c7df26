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
import javax.swing.tree.TreePath;

/** Navigation tree: the document and its pages; picking a page shows it */

public class NavTree extends JScrollPane
{
    private JpdViewer viewer;
    private Document document;
    private JTree tree = new JTree(new DefaultMutableTreeNode());

    public NavTree(ArrayList documents, JpdViewer viewer)
    {
        this.viewer = viewer;

        setViewportView(tree);

        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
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

        DefaultMutableTreeNode root = new DefaultMutableTreeNode(
            doc.name.length() > 0 ? doc.name : Resource.getString("Document"));

        for(int i=0; i < doc.pageCount; i++)
        {
            root.add(new DefaultMutableTreeNode(Resource.getString("Page") + " " + (i + 1)));
        }

        tree.setModel(new DefaultTreeModel(root));
    }

    public Document getDocument()
    {
        return document;
    }

    /** path: the labels of the nodes under the root, e.g. {"Page 3"} */
    public void navTo(String[] path)
    {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getModel().getRoot();

        for(int i=0; i < path.length; i++)
        {
            DefaultMutableTreeNode child = null;

            for(int k=0; k < node.getChildCount() && child == null; k++)
            {
                if(path[i].equals(node.getChildAt(k).toString()))
                {
                    child = (DefaultMutableTreeNode)node.getChildAt(k);
                }
            }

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
        if(tp == null) return;

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();

        viewer.getView().navTo(node.isRoot() ? 0 : node.getParent().getIndex(node), 0, 0);
    }
}
