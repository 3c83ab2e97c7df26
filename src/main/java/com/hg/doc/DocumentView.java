/*
 * Keeps the page views in creation order, both as Swing children and in the pages list, and wires
 * each new page so that a press on it closes editing and clears the selection.
 */
package com.hg.doc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * The pages of the document, side by side.
 */
public class DocumentView extends JPanel {
    public ArrayList pages = new ArrayList();
    private DocContext context;

    public DocumentView(DocContext context) {
        super(new FlowLayout(FlowLayout.CENTER, 20, 20));
        this.context = context;
        setBackground(Color.GRAY);
    }

    /**
     * A new A4 page; a press on it (not on an element) ends the edits and the selection.
     */
    public PageView addPage() {
        final PageView page = new PageView(context);
        // 595 by 842 points is the A4 size; context.toPixels converts both sides for display.
        page.setPreferredSize(new Dimension(context.toPixels(595), context.toPixels(842)));
        page.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                Component[] c = page.getComponents();
                for (int i = 0; i < c.length; i++) {
                    // Every element on the page finishes editing, not just the current one, and is
                    // repainted afterwards.
                    if (c[i] instanceof BaseElement) {
                        ((BaseElement) c[i]).finishEditing();
                        c[i].repaint();
                    }
                }
                context.elements.setCurrent(null);
                // Takes keyboard focus away from the elements.
                page.requestFocus();
            }
        });
        pages.add(page);
        add(page);
        return page;
    }

    public void updateSelection() {
        repaint();
    }
}
