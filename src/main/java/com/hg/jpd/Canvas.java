/*
 * Shows one page of a Document at a scale. paintComponent scales a copy of the graphics and paints
 * the page's commands, while the page's item components sit on top as children, with bounds and
 * fonts scaled by setScale. Mouse positions are divided by the scale to get page units, so link
 * lookup and the hand cursor use the same coordinates as the page commands. A click on a link
 * reaches viewer.go only once viewer has been set.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/** One page: paints its commands, holds its item components, sends link clicks to viewer.go */
public class Canvas extends JPanel
{
    /**
     * Set from outside after construction; while it is null, clicks on links do nothing.
     */
    public JpdViewer viewer;
    public Document document;
    public int page;

    private double scale = 1;

    Canvas(Document document, int page)
    {
        // No layout manager: the item components keep exactly the bounds that setScale gives them.
        super(null);

        this.document = document;
        this.page = page;

        setBackground(Color.white);

        List items = document.getItems(page);
        for(int i=0; i < items.size(); i++)
        {
            add(((Item)items.get(i)).getComp());
        }

        // Sets the preferred size and places the item components; before this call they would have
        // no bounds.
        setScale(1);

        MouseInputAdapter mouse = new MouseInputAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                String url = getLink(e);

                // Both checks are needed: the point may hold no link, and the viewer may not be
                // set yet.
                if(url != null && viewer != null) viewer.go(url);
            }

            public void mouseMoved(MouseEvent e)
            {
                setCursor(getLink(e) != null ?
                    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
            }
        };

        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    private String getLink(MouseEvent e)
    {
        // Converts back to page units; for example at scale 2 a click at (200, 100) looks up the
        // page point (100, 50).
        return document.getLink(page, (int)(e.getX() / scale), (int)(e.getY() / scale));
    }

    public void setScale(double s)
    {
        scale = s;

        // Rounded up so that a fractional scaled size never cuts off the page's last row or
        // column.
        setPreferredSize(new Dimension((int)Math.ceil(document.pageWidth * s),
            (int)Math.ceil(document.pageHeight * s)));

        List items = document.getItems(page);
        for(int i=0; i < items.size(); i++)
        {
            Item it = (Item)items.get(i);
            Rectangle b = it.bounds;
            JComponent comp = it.getComp();

            // The casts truncate; for example an item at x 15 with scale 1.5 lands at 22.
            comp.setBounds((int)(b.x * s), (int)(b.y * s), (int)(b.width * s), (int)(b.height * s));
            // The size is derived from Item.FONT_SIZE rather than the component's current size, so
            // repeated calls do not compound the scale.
            comp.setFont(comp.getFont().deriveFont((float)(Item.FONT_SIZE * s)));
        }

        revalidate();
        repaint();
    }

    public double getScale()
    {
        return scale;
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // Works on a copy so that the scale does not carry over into the graphics Swing goes on to
        // use for the child components.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.scale(scale, scale);
        // false: the items are left out here because their components paint themselves over the
        // page.
        document.paintPage(g2, page, false);
        g2.dispose();
    }
}
