/*
 * Modal dialog for choosing one of four built-in template shapes, which it then returns stretched
 * over a rectangle. Because the dialog is modal, setVisible blocks until a button disposes it;
 * after that, accepted and the combo box selection can be read. toShape parses the chosen path
 * data through ShapeIO and maps its bounds onto the given rectangle.
 */
package com.hg.doc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal choice of a template shape for the path editor.
 */
public class TemplateDialog extends JDialog {
    /**
     * NAMES and PATHS are parallel arrays: the combo box index picks the path, so both need the
     * same length and order.
     */
    private static final String[] NAMES = { "箭头", "心形", "星形", "十字" };
    // path data of each template, drawn in a 100 by 100 box
    private static final String[] PATHS = {
        "M 0 30 H 60 V 0 L 100 50 L 60 100 V 70 H 0 Z",
        "M 50 25 C 50 0 0 0 0 35 C 0 65 50 80 50 100 C 50 80 100 65 100 35 C 100 0 50 0 50 25 Z",
        "M 50 0 L 61 35 L 98 35 L 68 57 L 79 91 L 50 70 L 21 91 L 32 57 L 2 35 L 39 35 Z",
        "M 35 0 H 65 V 35 H 100 V 65 H 65 V 100 H 35 V 65 H 0 V 35 H 35 Z" };

    public JComboBox templateBox = new JComboBox(NAMES);
    /**
     * Stays false when the window is closed from its frame, since only the two buttons set it.
     */
    public boolean accepted;

    public TemplateDialog(DocContext owner) {
        super(owner, "模板", true);
        JPanel top = new JPanel(new FlowLayout());
        top.add(new JLabel("形状:"));
        top.add(templateBox);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("确定");
        JButton cancel = new JButton("取消");
        buttons.add(ok);
        buttons.add(cancel);
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A JButton's action command defaults to its label, so only the ok button makes
                // this true.
                accepted = "确定".equals(e.getActionCommand());
                dispose();
            }
        };
        ok.addActionListener(l);
        cancel.addActionListener(l);
        getContentPane().add(top, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter triggers the ok button.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The chosen template stretched to fill r.
     */
    public Shape toShape(Rectangle r) {
        // A non-empty JComboBox starts with its first item selected, so the index is valid even if
        // the user never changes it.
        Shape shape = ShapeIO.parsePathData(PATHS[templateBox.getSelectedIndex()]);
        Rectangle2D b = shape.getBounds2D();
        AffineTransform t = new AffineTransform();
        // Transforms apply in reverse order of these calls: the shape is first shifted so its
        // bounds start at the origin, then scaled to r's size, then moved to r's corner. For
        // example, bounds 0..100 fitted into a 50-wide r at x 10 maps x 100 to 60.
        t.translate(r.x, r.y);
        t.scale(r.width / b.getWidth(), r.height / b.getHeight());
        t.translate(-b.getX(), -b.getY());
        return t.createTransformedShape(shape);
    }
}
