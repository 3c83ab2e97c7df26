/*
 * Shows one page of the current document at a time, scaled to fit the centre panel, beside a
 * column of clickable thumbnails. setDocument rebuilds one thumbnail per page and then goes to the
 * first page. navTo clamps the page, takes that page's canvas from the viewer and puts it alone in
 * the slide panel; the panel's doLayout then rescales the canvas, and the matching thumbnail is
 * highlighted and scrolled into view. Toolbar buttons, popup items and keys are CommandActions
 * identified by numeric ids.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.print.PrinterException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/** Slide view: one page at a time, fitted to the window, with thumbnails */

public class SlideView extends ViewBase
{
    /**
     * GAP pads the slide and thumbnail panels in pixels. THUMB_WIDTH fixes each thumbnail's width;
     * its height follows the page's proportions.
     */
    static final int GAP = 10, THUMB_WIDTH = 100;

    public SlidePanel slidePanel = new SlidePanel();

    private JPanel viewPanel = new JPanel(new BorderLayout());
    /**
     * One column with any number of rows, and GAP pixels between thumbnails.
     */
    private JPanel thumbPanel = new JPanel(new GridLayout(0, 1, 0, GAP));
    private JScrollPane thumbScroll = new JScrollPane(thumbPanel,
        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    /**
     * Index of the shown page, already clamped; thumbnails compare their own index with it to draw
     * their highlight.
     */
    private int page;

    /** the current page's canvas, as large as fits, centred */
    public static class SlidePanel extends JPanel
    {
        public JPopupMenu menu = new JPopupMenu();

        SlidePanel()
        {
            // A null layout leaves all placement to doLayout below.
            super(null);

            setBackground(Color.gray);
            setComponentPopupMenu(menu);
        }

        public void doLayout()
        {
            // There is nothing to place before the first navTo adds a canvas.
            if(getComponentCount() == 0) return;

            Canvas c = (Canvas)getComponent(0);
            // This is the largest scale that fits the page inside the panel less GAP on every
            // side. For example, a 600x400 panel and a 595x842 page give min(580/595, 380/842) ≈
            // 0.451.
            double s = Math.min((getWidth() - 2*GAP) / (double)c.document.pageWidth,
                (getHeight() - 2*GAP) / (double)c.document.pageHeight);

            // A panel not yet sized, or no larger than twice GAP, gives no positive scale, and the
            // canvas is left as it is.
            if(s <= 0) return;

            // The canvas is rescaled only on a real change, so repeated layouts at the same size
            // leave it alone.
            if(Math.abs(s - c.getScale()) > 1e-6) c.setScale(s);

            Dimension d = c.getPreferredSize();
            // Centres the canvas at its preferred size for the current scale.
            c.setBounds((getWidth() - d.width)/2, (getHeight() - d.height)/2, d.width, d.height);
        }
    }

    /** a page painted small through Document.print; a click shows the page */
    private class Thumb extends JComponent
    {
        int pg;

        Thumb(int pg)
        {
            this.pg = pg;

            // The height keeps the page's aspect ratio, and Math.max avoids dividing by a zero
            // page width. For example, a 595x842 page gives 100*842/595 = 141 pixels.
            setPreferredSize(new Dimension(THUMB_WIDTH,
                THUMB_WIDTH * document.pageHeight / Math.max(1, document.pageWidth)));

            // A click on a thumbnail also gives the key target focus, so the bound keys keep
            // working.
            focusOnClick(this);
            addMouseListener(new MouseAdapter()
            {
                public void mousePressed(MouseEvent e)
                {
                    // Each listener reads its own thumbnail's pg, so it goes to that page.
                    navTo(Thumb.this.pg, 0, 0);
                }
            });
        }

        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setColor(Color.white);
            g2.fillRect(0, 0, getWidth(), getHeight());
            // Maps page units onto the thumbnail's size, so Document.print draws the whole page
            // into it.
            g2.scale(getWidth() / (double)document.pageWidth, getHeight() / (double)document.pageHeight);

            try
            {
                // If printing throws, the thumbnail keeps just its white background and frame.
                document.print(g2, null, pg);
            }
            catch(PrinterException ex) {}

            g2.dispose();

            // The frame is drawn on the unscaled original Graphics after the copy is disposed. The
            // current page gets a double blue frame; every other page gets a single gray one.
            g.setColor(pg == page ? Color.blue : Color.gray);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            if(pg == page) g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
        }
    }

    public SlideView(JpdViewer viewer, ArrayList documents)
    {
        super(viewer, documents);

        // The same action object is used for both the toolbar button and the popup item.
        CommandAction docType = new CommandAction(viewer, 14);
        docType.putValue(Action.NAME, Resource.getString("Document View"));

        // 0-2 open, save, print (1-3 after About in an applet), 3 separator, 4 view type
        toolBar = createToolBar();
        addButton(toolBar, docType, null);
        // 5-11: page navigation
        addPageNav(toolBar, false);
        toolBar.addSeparator();
        addButton(toolBar, new CommandAction(viewer, 8), null);
        addButton(toolBar, new CommandAction(viewer, 12), null);

        // 0-11 pages and views, 12-15 open, save, print, separator
        JPopupMenu menu = slidePanel.menu;
        menu.add(new CommandAction(viewer, 0));
        menu.add(new CommandAction(viewer, 1));
        menu.add(new CommandAction(viewer, 2));
        menu.add(new CommandAction(viewer, 4));
        menu.add(new CommandAction(viewer, 9));
        menu.addSeparator();
        menu.add(new CommandAction(viewer, 8));
        menu.add(new CommandAction(viewer, 13));
        menu.add(new CommandAction(viewer, 12));
        menu.addSeparator();
        menu.add(docType);
        menu.addSeparator();
        // Open, save, print and a separator follow, with id 15 at the very end.
        addFileItems(menu);
        menu.add(new CommandAction(viewer, 15));

        thumbPanel.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
        // Each scroll step moves 16 pixels.
        thumbScroll.getVerticalScrollBar().setUnitIncrement(16);

        viewPanel.add(thumbScroll, BorderLayout.WEST);
        viewPanel.add(slidePanel, BorderLayout.CENTER);
        // The panel must be focusable to receive the WHEN_FOCUSED key bindings that bindKeys
        // attaches.
        viewPanel.setFocusable(true);

        // Keys map to ids by position: PAGE_UP, LEFT and UP to 1; PAGE_DOWN, RIGHT, DOWN and SPACE
        // to 2; HOME to 0; END to 4. These are the same ids the navigation buttons use.
        bindKeys(viewPanel, new String[] { "PAGE_UP", "LEFT", "UP", "PAGE_DOWN", "RIGHT", "DOWN",
            "SPACE", "HOME", "END" }, new int[] { 1, 1, 1, 2, 2, 2, 2, 0, 4 });

        // Clicks on the gray area around the page also give the key target focus.
        focusOnClick(slidePanel);
    }

    public JComponent getViewComponent()
    {
        return viewPanel;
    }

    // the bar is shown only while the toolbar is (TYPE_IMG hides the toolbar)
    public boolean isBarVisible()
    {
        return super.isBarVisible() && toolBar.isVisible();
    }

    public void setBarVisible(boolean b)
    {
        super.setBarVisible(b);

        // Hiding the bar hides the toolbar too, so isBarVisible then reports false.
        toolBar.setVisible(b);
    }

    public void setToolBarVisible(boolean b)
    {
        // Unlike setBarVisible, this leaves the base class flag unchanged.
        toolBar.setVisible(b);
    }

    public void setThumbsVisible(boolean b)
    {
        thumbScroll.setVisible(b);

        // Revalidating lets the BorderLayout give the freed width to the slide panel.
        viewPanel.revalidate();
    }

    public boolean isThumbsVisible()
    {
        return thumbScroll.isVisible();
    }

    public void setDocument(Document doc)
    {
        super.setDocument(doc);

        // The old thumbnails belong to the previous document's pages, so they are dropped.
        thumbPanel.removeAll();

        for(int i=0; i < doc.pageCount; i++)
        {
            thumbPanel.add(new Thumb(i));
        }

        thumbPanel.revalidate();

        // A new document always opens at its first page.
        navTo(0, 0, 0);
    }

    public void navTo(int page, int x, int y)
    {
        // clampPage reads document.pageCount, so setDocument must have run first.
        this.page = clampPage(page);

        // The canvas comes from the viewer. Inheriting the popup menu makes a right click on the
        // page open the slide panel's menu.
        Canvas c = viewer.canvas(this.page);
        c.setInheritsPopupMenu(true);
        // focusOnClick removes before it adds, so a canvas shown again does not collect duplicate
        // listeners.
        focusOnClick(c);

        // The panel holds only the current canvas, which doLayout and getScale read as component
        // 0.
        slidePanel.removeAll();
        slidePanel.add(c);
        slidePanel.revalidate();
        slidePanel.repaint();

        // All thumbnails are repainted so both the old and the new page's highlights update.
        thumbPanel.repaint();

        // Skips scrolling when the page has no thumbnail.
        if(this.page < thumbPanel.getComponentCount())
        {
            JComponent t = (JComponent)thumbPanel.getComponent(this.page);
            // The rectangle is in the thumbnail's own coordinates, so the whole thumbnail is
            // scrolled into view.
            t.scrollRectToVisible(new Rectangle(t.getSize()));
        }

        updatePageField(this.page);
    }

    public int[] getPosition()
    {
        // A slide always shows the whole page, so x and y are 0.
        return new int[] { page, 0, 0 };
    }

    public Point2D getScale()
    {
        // The same scale applies to both axes; it is 1 before any page is shown.
        double s = slidePanel.getComponentCount() > 0 ?
            ((Canvas)slidePanel.getComponent(0)).getScale() : 1;

        return new Point2D.Double(s, s);
    }
}
