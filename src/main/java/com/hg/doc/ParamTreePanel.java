/*
 * Shows the document's source model (parameters, database connections and row sets) in a DocTree
 * and lets the user add, edit, delete and refresh items, and copy, cut and paste them through the
 * system clipboard. createActions fills the actions map with named actions, and the toolbar, the
 * context menu and the tree's ActionMap all share these objects. Edits are written into the
 * document's SourceModel, and the tree is then refreshed either by reloading one group node or by
 * a full loadSource. Copy serializes the selected items into SourceModel XML plus a plain-text
 * list of titles; paste parses that XML and merges it into the current model by name.
 */
package com.hg.doc;

import com.hg.swing.BaseAction;
import com.hg.swing.DataTransferable;
import com.hg.swing.InputDialogs;
import com.hg.swing.Resource;
import com.hg.util.DbConnection;
import com.hg.util.HgException;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * 文档的整个报表参数到报表数据集的树
 */
public class ParamTreePanel extends JPanel {
	/**内部树对象*/
	private DocTree tree;
	/**文档编辑上下文环境*/
	private DocContext context;
	/**动作的hashmap*/
	public HashMap actions = new HashMap();

	/**
	 * 刷新树的某一部分
	 * @param type 这里树的type包括param conn等三种
	 */
	public void reloadTree(String type) {
		// Group nodes are loaded and then refreshed. An unrecognised type reloads nothing but
		// still repaints the tree, and any failure is shown in an error dialog.
		DocTreeModel model = (DocTreeModel) tree.getModel();
		try {
 			if (type.equals("param")) {
				model.paramsNode.load();
				model.paramsNode.refresh();
			} else if (type.equals("conn")) {
				model.connsNode.load();
				model.connsNode.refresh();
			} else if (type.equals("rowset")) {
				model.rowsetsNode.load();
				model.rowsetsNode.refresh();
			}
			tree.updateUI();
		} catch (Exception e) {
			InputDialogs.showError(e);
		}

	}

	public ParamTreePanel(DocContext context) {
		super(new BorderLayout());
		this.context = context;
		this.tree = new DocTree(context);
		tree.addTreeWillExpandListener(new javax.swing.event.TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				// A group node's children are loaded just before it expands. A load error is
				// shown, but the expansion is not vetoed.
				Object node = event.getPath().getLastPathComponent();
				try {
					if (node instanceof DocTreeNode) {
						((DocTreeNode) node).load();
					}
				} catch (Exception e) {
					InputDialogs.showError(e);
				}
			}
			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
			}
		});
		tree.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// A right click opens the context menu, and a left double-click edits the selected
				// node.
				if (e.getButton() == MouseEvent.BUTTON3) {
					showPopup(e.getX(), e.getY());
				}
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					editSelected();
				}
			}
			public void mousePressed(MouseEvent e) {
			}
			public void mouseReleased(MouseEvent e) {
			}
			public void mouseEntered(MouseEvent e) {
			}
			public void mouseExited(MouseEvent e) {
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
		JToolBar bar = new JToolBar("参数与数据");
		bar.setRollover(true);
		// Must run before the toolbar and menu lookups below, or actions.get would return null for
		// every key.
		createActions();
		bar.add((BaseAction) actions.get("addInnerParam"));
		bar.add((BaseAction) actions.get("add"));
		bar.add((BaseAction) actions.get("edit"));
		bar.add((BaseAction) actions.get("del"));
		bar.add((BaseAction) actions.get("refresh"));
		add(bar, BorderLayout.NORTH);
		contextMenu = new JPopupMenu();
		contextMenu.add((BaseAction) actions.get("add"));
		contextMenu.add((BaseAction) actions.get("edit"));
		contextMenu.addSeparator();
		// These accelerators are only displayed in the menu. The working key bindings come from
		// the ActionMap entries below, which put these actions under the tree's "copy", "paste"
		// and "cut" action keys.
		contextMenu.add((BaseAction) actions.get("cut")).setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
		contextMenu.add((BaseAction) actions.get("copy")).setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		contextMenu.add((BaseAction) actions.get("paste")).setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		contextMenu.add((BaseAction) actions.get("del"));

		ActionMap actionMap = tree.getActionMap();
		actionMap.put("copy", (BaseAction) actions.get("copy"));
		actionMap.put("paste", (BaseAction) actions.get("paste"));
		actionMap.put("cut", (BaseAction) actions.get("cut"));
	}

	private void createActions() {
		actions.put("add", new BaseAction("添加", Resource
				.getIcon("add"), this) {
			public void actionPerformed(ActionEvent e) {
				addNode();
			}
		});
		actions.put("addInnerParam", new BaseAction("导入内置参数", Resource.getIcon("imp"),
				this) {
			public void actionPerformed(ActionEvent e) {
				showInnerParamMenu(e);
			}
		});
		actions.put("edit", new BaseAction("编辑", Resource
				.getIcon("edit"), this) {
			public void actionPerformed(ActionEvent e) {
				editSelected();
			}
		});
		actions.put("del", new BaseAction("删除", Resource
				.getIcon("delete"), this) {
			public void actionPerformed(ActionEvent e) {
				deleteSelected();
			}
		});
		actions.put("copy", new BaseAction("复制", Resource
				.getIcon("copy"), this) {
			public void actionPerformed(ActionEvent e) {
				copySelected();
			}
		});
		actions.put("paste", new BaseAction("粘贴", Resource
				.getIcon("paste"), this) {
			public void actionPerformed(ActionEvent e) {
				pasteFromClipboard();
			}
		});
		actions.put("cut", new BaseAction("剪切", Resource
				.getIcon("cut"), this) {
			public void actionPerformed(ActionEvent e) {
				// Cut copies and then deletes. If nothing copyable is selected, the delete still
				// runs on the selection.
				copySelected();
				deleteSelected();
			}
		});
		actions.put("refresh", new BaseAction("刷新", Resource
				.getIcon("refresh"), this) {
			public void actionPerformed(ActionEvent e) {
				refreshSelected();
			}
		});
	}
	/**从剪切板复制参数或数据、连接*/
	protected void pasteFromClipboard() {
		// Each offered flavor is compared by identity with the DocFlavors constants. XML that
		// cannot be parsed is ignored silently. The name-list branch stops the loop after its
		// first pass or its first error, while the XML branch lets the loop go on to later
		// flavors.
		Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		DataFlavor[] flavors = contents.getTransferDataFlavors();
		for (int i=0;i<flavors.length;i++){
			if (flavors[i] == DocFlavors.sourceModelFlavor){
				try {
					mergeDocument(  SourceModelXml.fromXml((String) contents.getTransferData(flavors[i])) );
				} catch (Exception e) {
					// 内容无法解析时忽略
				}
			}else if (flavors[i] == DocFlavors.nameListFlavor){
				try{
					String[] aBSNames = (String[]) contents.getTransferData(flavors[i]);
					for (int j=0;j<aBSNames.length;j++){						
						String aBSName = aBSNames[j];
						// Each name is resolved in the current document's source model, and the
						// source of a complex element is registered with the source manager.
						BaseElement element = BaseElement.create(context, SourceLookup.lookup(context.getDocument().getSourceModel(), aBSName));
						if (element instanceof ComplexElement){
							ComplexElementData data = (ComplexElementData) element.model;
							if (data.source != null) {
								context.sourceManager.register(data.source);
							}
						}
					}
					break;
				}catch (Exception e) {
					break;
				}
			}
		}
	}
	
	/**
	 * 合并复制进来的数据与现用的一个document
	 * @param columnSet
	 */
	public void mergeDocument(SourceModel columnSet) {
		// An empty incoming model changes nothing. A parameter whose name already exists is
		// replaced in place, so it keeps its position; otherwise it is appended. For example, old
		// [a, b] merged with new [b', c] gives [a, b', c].
		if (columnSet.params.size() > 0 || columnSet.connections.size() > 0
				|| columnSet.rowsets.size() > 0) {
			SourceModel old = context.getDocument().getSourceModel();
			// 将参数替换
			for (int i=0;i<columnSet.params.size();i++) {
				InnerParam newParam = (InnerParam) columnSet.params.get(i);
				boolean exist = false;
				for (int j=0;j<old.params.size();j++) {
					InnerParam oldParam = (InnerParam) old.params.get(j);
					if (oldParam.name.equals(newParam.name)) {
						old.params.set(j, newParam);
						newParam = null;
						exist = true;
						break;
					}
				}
				if (!exist) {
					old.params.add(newParam);
				}
			}
			// 将数据源替换
			Set se = columnSet.connections.keySet();
			Iterator it = se.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object newDs = columnSet.connections.get(key);
				old.connections.put(key, newDs);
			}
			// 将数据集替换
			se = columnSet.rowsets.keySet();
			it = se.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object newAds = columnSet.rowsets.get(key);
				old.rowsets.put(key, newAds);
			}
			// 树刷新
			tree.loadSource(old);
			// The tree is rebuilt from the merged model so that it shows the replaced entries.
			tree.updateUI();
		}
	}

	/**复制选中的lists*/
	protected void copySelected() {
		// With no selection, nothing is copied and the clipboard is left unchanged.
		if (tree.getSelectionPaths() == null)
			return;

		SourceModel columnSet = new SourceModel();
		try {
		// 参数复制
		TreePath[] paths = tree.getSelectionPaths();
		// titles collects one line per item for the plain-text flavor. names collects the names
		// separated by commas for the "title" property. For example, parameter p1 and connection
		// db1 give names "p1,db1".
		StringBuffer titles = new StringBuffer();
		StringBuffer names = new StringBuffer();
		for (int i = 0;i<paths.length;i++) {
			// The root has no parent group and is not copied.
			if (paths[i].getParentPath() == null)
				continue;
			Object node = paths[i].getLastPathComponent(); // 得到组
			Object fathernode = paths[i]
					.getParentPath().getLastPathComponent(); // 得到参数的父节点，主节点称为组
			// 如果父节点是树文档
			if (fathernode instanceof DocTreeNode) {
				// Only items whose parent is a DocTreeNode group are copied, and the group type
				// decides how the user object is cast and filed.
				Object obj = ((DefaultMutableTreeNode) node).getUserObject();
				// 如果是参数
				if (((DocTreeNode) fathernode).groupType.equals("params")) {
					columnSet.params.add(obj);
					if (titles.length() > 0) {
						titles.append("\n");
					}
					titles.append(ParamFormat.describe(context, ((InnerParam) obj).name));
					if (names.length() > 0) {
						names.append(",");
					}
					names.append(((InnerParam) obj).name);

				} // 如果是数据源
				else if (((DocTreeNode) fathernode).groupType.equals("dbconns")) {
					DbConnection ds = (DbConnection) obj;
					columnSet.connections.put(ds.name, ds);
					if (titles.length() > 0) {
						titles.append("\n");
					}
					titles.append(ds.name);
					if (names.length() > 0) {
						names.append(",");
					}
					names.append(ds.name);
				} else if (((DocTreeNode) fathernode).groupType
						.equals("rowsets")) {
					DocRowSet ads = (DocRowSet) obj;
					columnSet.rowsets.put(ads.name, ads);
					if (titles.length() > 0) {
						titles.append("\n");
					}
					titles.append(ads.name);
					if (names.length() > 0) {
						names.append(",");
					}
					names.append(ads.name);
				}
			} // 如果父节点不是树文档，则不插入
		}	
		// If no item was collected, the method returns and the clipboard keeps its previous
		// contents.
		if (columnSet.params.size() <= 0 && columnSet.connections.size() <= 0
				&& columnSet.rowsets.size() <= 0)
					return;
		columnSet.properties.put("title", names.toString());
		// Two flavors are offered: the XML, which this panel can paste, and the newline-separated
		// titles as plain text.
		Transferable tobe = new DataTransferable(
				new Object[] { SourceModelXml.toXml(columnSet),
						titles.toString() }, new DataFlavor[] {
						DocFlavors.sourceModelFlavor,
						DataFlavor.stringFlavor });
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(tobe,
			null);
		}catch (Exception e) {
			InputDialogs.showErrorDialog(this, e);
		}
	}

	/**弹出菜单*/
	private JPopupMenu contextMenu;

	/**显示弹出菜单*/
	protected void showPopup(int x, int y) {
		// The menu opens only when something is selected. A right click does not change the
		// selection here.
		if (tree.getSelectionPath() != null)
			contextMenu.show(tree, x, y);
	}
	
	/**参数模板*/
	private ArrayList innerParams = null;
	/**弹出的菜单内容*/
	private JPopupMenu innerParamMenu = null; 
	
	protected void showInnerParamMenu(ActionEvent e) {
		try{
		// The template list is loaded and cloned once, on first use. If loading throws,
		// innerParams stays null and the next click tries again.
		if (innerParams == null) {
			innerParams = (ArrayList)SourceModelXml
					.load(
							DocResources
									.resourceBase().getResourceAsStream(
											"innerParam.xdoc")).params.clone();
			innerParamMenu = new JPopupMenu();
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Each menu item's name holds its index into innerParams as text, and that
					// index is parsed back here.
					addInnerParam(Integer.valueOf(
							((JMenuItem) evt.getSource()).getName()).intValue());
				}

			};
			for (int i=0;i<innerParams.size();i++) {
				InnerParam p = (InnerParam) innerParams.get(i);
				JMenuItem item = new JMenuItem(p.toString());
				item.setName(String.valueOf(i));
				item.addActionListener(l);
				innerParamMenu.add(item);
			}
		}
		JComponent c = (JComponent) e.getSource();
		// The menu is placed just below the toolbar button, in the button's parent coordinates.
		innerParamMenu.show(c.getParent(),
				c.getX(), c.getY() + c.getHeight());
		}catch (Exception ex) {
			InputDialogs.showErrorDialog(this, ex);
		}
	}
	
	/**
	 * A template whose name already exists is reported and not added. Otherwise a copy is
	 * appended, so later edits do not change the shared template. The tree is reloaded in both
	 * cases.
	 */
	protected void addInnerParam(int index) {
		SourceModel scm = context
				.getDocument().getSourceModel();
		boolean exist = false;
		InnerParam p = (InnerParam) innerParams.get(index);
		for (int i=0;i<scm.params.size();i++) {
			InnerParam tp = (InnerParam)scm.params.get(i);
			if (tp.name.equals(p.name)) {
				// 参数已经存在
				exist=true;
				JOptionPane.showMessageDialog(this, "参数"+p.name+"已经存在");
				break;
			}
		}
		if (!exist) {
			// 如果不存在
		scm.params.add(((InnerParam) innerParams
				.get(index)).copy());
		}
		tree.loadSource(scm);
		tree.updateUI();

	}
	
	/**刷新选中点*/
	protected void refreshSelected() {
		// Only a selected group node is reloaded; selecting a leaf does nothing.
		if (tree.getSelectionPath() != null) {
			Object node = tree.getSelectionPath()
					.getLastPathComponent();
			// 重新装载选中的树节点
			try {
				if (node instanceof DocTreeNode) {
					((DocTreeNode) node).load();
				}
			} catch (Exception e) {
				InputDialogs.showError(e);
			}

		}
	}
	
	/**点中的路径，去掉数组里面的项*/
	private void removeNode(TreePath path) throws HgException {
		// The path must have a parent. Parameters are removed from the list by object, while
		// connections and row sets are removed from their maps by name.
		Object node = path.getLastPathComponent(); // 得到组
		Object fathernode = path.getParentPath().getLastPathComponent(); // 得到参数的父节点，主节点称为组
		// 如果父节点是树文档
		if (fathernode instanceof DocTreeNode) {
			Object obj = ((DefaultMutableTreeNode) node)
					.getUserObject();
			// 如果是参数
			if (((DocTreeNode) fathernode).groupType.equals("params")) {
				SourceModel scm = context
						.getDocument().getSourceModel();
				scm.params.remove((InnerParam) obj);
			} // 如果是数据源
			else if (((DocTreeNode) fathernode).groupType.equals("dbconns")) {
				SourceModel scm = context
						.getDocument().getSourceModel();
				scm.connections.remove(((DbConnection) obj).name);
			} else if (((DocTreeNode) fathernode).groupType.equals("rowsets")) {
				SourceModel scm = context.getDocument()
						.getSourceModel();
				scm.rowsets.remove(((DocRowSet) obj).name);
			}
		} // 如果父节点不是树文档，则不插入
	}
	/**删除树中选中的树节点*/
	protected void deleteSelected() {
		if (tree.getSelectionPaths() == null)
			return;

		try {
			TreePath[] paths = tree.getSelectionPaths();
			TreePath first = null;
			// A path longer than 2 (root, group, item) is an item. Deletion goes ahead only if at
			// least one selected path is an item, and then every path is passed to removeNode.
			boolean sameParent = true; // 是否都是在一个父节点下
			boolean canDel = false;
			for (int i = 0;i<paths.length;i++) {
				if (first != null
						&& !first.equals(paths[i]
								.getParentPath()))
					sameParent = false;
				if (paths[i].getPath().length > 2)
					canDel = true;
				first = paths[i].getParentPath();
			}
			if (canDel) {
				for (int i=0;i<paths.length;i++) {
					removeNode(paths[i]);
				}
				// 刷新
				if (sameParent) {
					// first holds the parent of the last path. When all paths share that parent,
					// only that group reloads; otherwise the whole tree is rebuilt.
					Object fathernode = first.getLastPathComponent(); // 得到参数的父节点，主节点称为组
					// 重新装载父节点
					try {
						if (fathernode instanceof DocTreeNode) {
							((DocTreeNode) fathernode).load();
						}
					} catch (Exception e) {
						InputDialogs.showError(e);
					}
				} else // 不在一个父层，全部刷新
				{
					tree
							.loadSource(context.getDocument()
									.getSourceModel());
				}
				tree.updateUI();
			}

		} catch (Exception e) {
			InputDialogs.showErrorDialog(this, e);
		}
	}
	/**编辑树中选中的节点*/
	protected void editSelected() {
		// The edit is passed to the parent group with the node's user object. The root has no
		// parent, so it is ignored.
		TreePath tp = tree.getSelectionPath();
		if (tp != null && tp.getParentPath()!=null) {
			Object o = tp.getLastPathComponent();
			Object parent = tp.getParentPath().getLastPathComponent();
			if (parent instanceof DocTreeNode) {
				((DocTreeNode)parent).edit(((DefaultMutableTreeNode)o).getUserObject());
				tree.updateUI();
			}
		}
	}
	/**往树中添加节点*/
	protected void addNode() {
		if (tree.getSelectionPath() != null)
		{
			Object [] sps = tree.getSelectionPath()
				.getPath();
			if (sps.length == 1) // 如果选中的是文档组标题，定位到参数组上
			{
				// Row 1 is the first group under the root, so adding while the root is selected
				// goes to that group.
				tree.setSelectionInterval(1, 1);
				sps = tree.getSelectionPath()
				.getPath();
			}
			// 新建一个该组的对象
				for (int i = 0;i<sps.length;i++)
				{
				// Every DocTreeNode along the selected path gets addItem and a reload, so
				// selecting an item adds to its group.
				if (sps[i]instanceof DocTreeNode)
				{
					try {
						((DocTreeNode)sps[i]).addItem();
						((DocTreeNode)sps[i]).load();
						tree.updateUI();
					} catch (Exception e) {
						InputDialogs.showError(e);
					}
				}
			}
			
		}
	}
	/**装入一个文档*/
	public void loadDocument(SourceModel scm) {
		tree.loadSource(scm);
		// Row 1 is selected after loading, so that addNode has a group to work on.
		tree.setSelectionInterval(1, 1);
	}
}
