/*
 * Lets the user pick an alignment name from one shared popup of toggle buttons, and stores the
 * pick as the value of whichever AlignPopup last opened it. The static block builds the popup,
 * button group and grid once, and every AlignPopup object shares them. showPopup records the
 * calling object in instance, preselects the button whose name equals the current value, and shows
 * the popup under the button. A click on any button writes that button's name into the recorded
 * object, fires a value-changed notification and hides the popup.
 */
package com.hg.doc;

import com.hg.swing.PopupButton;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * 文档中，组件排布的’对齐方式‘处理类
 *
 */
public class AlignPopup extends PopupButton {
	/**最后一个启动弹出菜单的自定义对齐对象*/
	private static AlignPopup instance;
	 
	/**弹出的按钮选择面板*/
	private static JPopupMenu popup;

	/**按钮组*/
	private static ButtonGroup bg;
	
	static {
		// The shared listener uses instance, so it depends on showPopup having set instance before
		// any button can be clicked; the clicked button's name is the value that gets stored.
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				instance.setValue(((JToggleButton) evt.getSource())
						.getName());
				// Fired after setValue, so listeners read the new value.
				instance.fireValueChanged();
				popup.setVisible(false);
			}
		};
		popup = new javax.swing.JPopupMenu();
		popup.setLayout(new BorderLayout());
		JPanel content = new javax.swing.JPanel();
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		content.setLayout(gb);
		bg = new javax.swing.ButtonGroup();
		JToggleButton but;
		// The grid is 5 columns by 5 rows: corners take one cell, the top and bottom edges span
		// columns 1 to 3, and the left and right edges span rows 1 to 3.
		gbc.fill = gbc.BOTH;
		gbc.weightx = 100;
		gbc.weighty = 100;
		// 第一行，上边
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("lefttop");
		but.setToolTipText("左上");
		but.addActionListener(l);
		content.add(but, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 3;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("top");
		but.setToolTipText("上");
		but.addActionListener(l);
		content.add(but, gbc);
		gbc.gridx = 4;
		gbc.gridwidth = 1;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("righttop");
		but.setToolTipText("右上");
		but.addActionListener(l);
		content.add(but, gbc);
		// 第2行，中间
		gbc.gridy = 1;
		gbc.gridx = 0;
		// The left edge spans rows 1 to 3. gridheight is set back to 1 for topcenter, set to 3
		// again for right, and reset at row 2, so later buttons fill single cells.
		gbc.gridheight = 3;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("left");
		but.setToolTipText("左");
		but.addActionListener(l);
		content.add(but, gbc);
		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("topcenter");
		but.setToolTipText("上中");
		but.addActionListener(l);
		content.add(but, gbc);
		gbc.gridx = 4;
		gbc.gridheight = 3;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("right");
		but.setToolTipText("右");
		but.addActionListener(l);
		content.add(but, gbc);
		// 第3行，中间
		gbc.gridy = 2;
		gbc.gridx = 1;
		gbc.gridheight = 1;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("leftcenter");
		but.setToolTipText("左中");
		but.addActionListener(l);
		content.add(but, gbc);
		gbc.gridx = 2;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("center");
		but.setToolTipText("中");
		but.addActionListener(l);
		content.add(but, gbc);
		gbc.gridx = 3;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("rightcenter");
		but.setToolTipText("右中");
		but.addActionListener(l);
		content.add(but, gbc);
		// Row 3 holds only bottomcenter, so cells (1,1), (3,1), (1,3) and (3,3) stay empty.
		gbc.gridy = 3;
		gbc.gridx = 2;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("bottomcenter");
		but.setToolTipText("下中");
		but.addActionListener(l);
		content.add(but, gbc);
		// 第5行，下边
		gbc.gridy = 4;
		gbc.gridx = 0;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("leftbottom");
		but.setToolTipText("左下");
		but.addActionListener(l);
		content.add(but, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = 3;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("bottom");
		but.setToolTipText("下");
		but.addActionListener(l);
		content.add(but, gbc);
		gbc.gridx = 4;
		gbc.gridwidth = 1;
		but = new javax.swing.JToggleButton();
		bg.add(but);
		but.setName("rightbottom");
		but.setToolTipText("右下");
		but.addActionListener(l);
		content.add(but, gbc);
		// Its empty name clears the alignment value. Because it is in the same ButtonGroup,
		// selecting it deselects any grid button.
		JToggleButton nothing = new javax.swing.JToggleButton("无");
		bg.add(nothing);
		nothing.setName("");
		nothing.addActionListener(l);
		popup.add(content, BorderLayout.CENTER);
		popup.add(nothing, BorderLayout.SOUTH);
		popup.setPopupSize(140, 160);
	}

	/**
	 * 创建一个设置边界对齐用的按钮
	 */
	public AlignPopup() {
		super();
		
	}

	public void setValue(String n) {
		super.setValue(n);
	}
	
	/**
	 * 启动弹出菜单选择框
	 */
	protected void showPopup() {
		// 选中与当前对齐方式同名的按钮
		instance = this;
		// The first button whose name equals the current value is selected, which deselects the
		// others in the group. If none matches, for example when the value is null, the previous
		// selection is left as it was.
		java.util.Enumeration e = bg.getElements();
		while (e.hasMoreElements()) {
			JToggleButton but = (JToggleButton) e.nextElement();
			if (but.getName().equals(getValue())) {
				but.setSelected(true);
				break;
			}
		}
		// Placed at this button's left edge, directly below it.
		popup.show(this, 0, this.getHeight());
	}

}
