package com.hg.doc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A page of the document: its elements are its child components, placed in pixels.
 */
public class PageView extends JComponent {
    public static Cursor crossCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * A place on a page where something may be dropped.
     */
    public static class Region {
    }

    protected DocContext context;
    protected BaseElement activeElement;

    /**
     * The null layout lets elements keep the pixel bounds set on them.
     */
    public PageView(DocContext context) {
        this.context = context;
        setLayout(null);
    }

    public void setActiveElement(BaseElement element) {
        activeElement = element;
    }

    /**
     * Empties the parts (a table's cells) of the active element.
     */
    public void clearCells() {
        if (activeElement != null) {
            // Works on the model that syncModel returns; with no active element nothing happens.
            ElementModel m = (ElementModel) activeElement.syncModel();
            for (int i = 0; i < m.children.size(); i++) {
                ((ElementModel) m.children.get(i)).clear();
            }
            activeElement.repaint();
        }
    }

    /**
     * Removes the selected elements from the page and the document.
     */
    protected void deleteSelected() {
        // getComponents returns a copy of the array, so removing inside the loop skips nothing.
        Component[] c = getComponents();
        for (int i = 0; i < c.length; i++) {
            if (c[i] instanceof BaseElement && ((BaseElement) c[i]).selected) {
                remove(c[i]);
                // Removed from the document as well, not just from this page.
                context.getDocument().elements.remove(((BaseElement) c[i]).model);
            }
        }
        repaint();
    }

    public void updateLayout() {
        revalidate();
        repaint();
    }

    /**
     * Only the white page; the elements paint themselves afterwards as child components.
     */
    protected void paintComponent(Graphics g) {
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
