package com.hg.doc;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The model of the param tree: the document at the root, under it the groups of params,
 * connections and rowsets. Groups show as folders even when they are empty.
 */
public class DocTreeModel extends DefaultTreeModel {
    public DocTreeNode paramsNode;
    public DocTreeNode connsNode;
    public DocTreeNode rowsetsNode;
    /** The source model the groups show, set by DocTree.loadSource. */
    public SourceModel source;
    /** The window the add/edit dialogs belong to. */
    DocContext context;

    public DocTreeModel(DocContext context) {
        // With asksAllowsChildren true, empty groups still show as folders, and items added with
        // allowsChildren false show as leaves.
        super(new DefaultMutableTreeNode("文档"), true);
        this.context = context;
        paramsNode = new DocTreeNode(this, "params", "参数");
        connsNode = new DocTreeNode(this, "dbconns", "数据连接");
        rowsetsNode = new DocTreeNode(this, "rowsets", "数据集");
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot();
        // The order of adding is the order in the tree: params, connections, rowsets.
        root.add(paramsNode);
        root.add(connsNode);
        root.add(rowsetsNode);
    }
}
