package com.hg.doc;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * The tree of a document's params, connections and rowsets; getModel() is a DocTreeModel.
 */
public class DocTree extends JTree {

    public DocTree(DocContext context) {
        super(new DocTreeModel(context));
    }

    /** Shows the given source model: every group is loaded again and opened. */
    public void loadSource(SourceModel source) {
        DocTreeModel model = (DocTreeModel) getModel();
        // The source is set first because load() reads it for every group.
        model.source = source;
        DocTreeNode[] groups = {model.paramsNode, model.connsNode, model.rowsetsNode};
        for (int i = 0; i < groups.length; i++) {
            groups[i].load();
            // Each group is expanded after its load, so its new children show.
            expandPath(new TreePath(groups[i].getPath()));
        }
    }
}
