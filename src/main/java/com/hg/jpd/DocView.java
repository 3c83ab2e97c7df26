/*
 * Shows every page of the document as a Canvas, stacked one under another in PagePanel inside a
 * scroll pane, at a zoom given in percent. Zoom changes come from the editable combo box, stepZoom
 * over ZOOMS, or fitWidth, and all of them go through setZoom. A position is [page, x, y] in page
 * units: getPosition derives it from the viewport offset, and navTo turns it back into an offset.
 * setZoom reads the position before rescaling so that the same spot can be shown again afterwards.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Document view: the pages one under another in a scroll pane, zoomed */

public class DocView extends ViewBase
{
    /**
     * Gap in pixels around and between pages; it is not scaled by the zoom.
     */
    static final int GAP = 10;
    /**
     * Steps used by stepZoom and offered in the combo box; setZoom itself accepts any value from
     * 10 to 800.
     */
    static final int[] ZOOMS = { 25, 50, 75, 100, 125, 150, 200, 300, 400 };

    public PagePanel pagePanel = new PagePanel();

    private JScrollPane scrollPane = new JScrollPane(pagePanel);
    private JComboBox zoomBox = new JComboBox();
    /**
     * Percent; each canvas gets zoom / 100.0 as its scale.
     */
    private int zoom = 100;

    /** the pages' canvases, centred one under another */
    public static class PagePanel extends JPanel
    {
        /**
         * Shared by the whole panel; the canvases show it too because setDocument makes them
         * inherit the popup menu.
         */
        public JPopupMenu menu = new JPopupMenu();

        PagePanel()
        {
            // No layout manager: doLayout below places the canvases.
            super(null);

            setBackground(Color.gray);
            setFocusable(true);
            setComponentPopupMenu(menu);
        }

        public Dimension getPreferredSize()
        {
            // Starts with the top gap, then adds each page plus the gap below it; for example two
            // pages 842 high at 100% give h = 10 + 852 + 852 = 1714.
            int w = 0, h = GAP;

            for(int i=0; i < getComponentCount(); i++)
            {
                Dimension d = getComponent(i).getPreferredSize();
                w = Math.max(w, d.width);
                h += d.height + GAP;
            }

            // Widest page plus a gap on both sides; for example a 595-wide page gives 615.
            return new Dimension(w + 2*GAP, h);
        }

        public void doLayout()
        {
            int y = GAP;

            for(int i=0; i < getComponentCount(); i++)
            {
                Component c = getComponent(i);
                Dimension d = c.getPreferredSize();
                // Centred, but never left of GAP; for example a panel 800 wide and a page 595 wide
                // give x 102, while a page wider than the panel starts at 10 and scrolls.
                c.setBounds(Math.max(GAP, (getWidth() - d.width)/2), y, d.width, d.height);
                y += d.height + GAP;
            }
        }

        /** y of the gap above the page */
        int top(int page)
        {
            // Sums the slots (page height plus gap) of the earlier pages; page 0 gives 0, and page
            // 1 after an 842-high page at 100% gives 852. The page itself starts GAP lower.
            int y = 0;

            for(int i=0; i < page; i++)
            {
                y += getComponent(i).getPreferredSize().height + GAP;
            }

            return y;
        }
    }

    public DocView(JpdViewer viewer, ArrayList documents)
    {
        super(viewer, documents);

        // 0-2 open, save, print (1-3 after About in an applet), 3 separator
        toolBar = createToolBar();
        // Zoom out sits before the combo box and zoom in after it.
        addButton(toolBar, new CommandAction(viewer, 6), "-");
        for(int i=0; i < ZOOMS.length; i++) zoomBox.addItem(ZOOMS[i] + "%");
        // Editable so that any value can be typed, with or without "%", for example "130" or
        // "130%".
        zoomBox.setEditable(true);
        zoomBox.setSelectedItem(zoom + "%");
        // Fixed to the preferred size so that the toolbar does not stretch the box.
        zoomBox.setMaximumSize(zoomBox.getPreferredSize());
        zoomBox.setMinimumSize(zoomBox.getPreferredSize());
        toolBar.add(zoomBox);
        addButton(toolBar, new CommandAction(viewer, 5), "+");
        addButton(toolBar, new CommandAction(viewer, 7), null);
        toolBar.addSeparator();
        addButton(toolBar, new CommandAction(viewer, 12), null);
        addButton(toolBar, new CommandAction(viewer, 14), null);
        // 11-18: page navigation
        addPageNav(toolBar, true);

        zoomBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Strips the percent sign; for example "130%" becomes "130 " and then 130.
                    int z = Integer.parseInt(("" + zoomBox.getSelectedItem()).replace('%', ' ').trim());

                    // setZoom selects the new text in the box, which fires this listener again;
                    // the equality check stops that from recursing.
                    if(z != zoom) setZoom(z);
                }
                catch(NumberFormatException ex)
                {
                    // Text that is not a number is replaced with the current zoom.
                    zoomBox.setSelectedItem(zoom + "%");
                }
            }
        });

        // 0-3 zoom, 4-7 open, save, print, separator
        JPopupMenu menu = pagePanel.menu;
        menu.add(new CommandAction(viewer, 5));
        menu.add(new CommandAction(viewer, 6));
        menu.add(new CommandAction(viewer, 7));
        menu.addSeparator();
        addFileItems(menu);
        menu.add(new CommandAction(viewer, 12));
        menu.add(new CommandAction(viewer, 13));
        menu.add(new CommandAction(viewer, 14));
        menu.addSeparator();
        menu.add(new CommandAction(viewer, 15));

        // Each key name is paired with the command id at the same index: page up goes to the
        // previous page, page down to the next, home to the first and end to the last.
        bindKeys(pagePanel, new String[] { "PAGE_UP", "PAGE_DOWN", "HOME", "END" },
            new int[] { 1, 2, 0, 4 });

        // Scrolls 16 pixels per unit instead of the scroll bar's default step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.getViewport().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Keeps the page field following scrolling; document is null until setDocument has
                // run.
                if(document != null) updatePageField(getPosition()[0]);
            }
        });
    }

    public JComponent getViewComponent()
    {
        return scrollPane;
    }

    public void setDocument(Document doc)
    {
        super.setDocument(doc);

        pagePanel.removeAll();

        for(int i=0; i < doc.pageCount; i++)
        {
            Canvas c = viewer.canvas(i);
            // Each new canvas starts at the current zoom, not at 1.
            c.setScale(zoom / 100.0);
            // Lets a right click on a page open the panel's popup menu.
            c.setInheritsPopupMenu(true);
            focusOnClick(c);
            pagePanel.add(c);
        }

        pagePanel.revalidate();
        pagePanel.repaint();

        // A new document starts at the top of its first page.
        navTo(0, 0, 0);
    }

    public void setZoom(int percent)
    {
        // Read before rescaling, in page units, so that navTo can show the same spot at the new
        // zoom.
        int[] p = getPosition();

        // Clamped to 10..800; for example 900 becomes 800 and 5 becomes 10.
        zoom = Math.max(10, Math.min(800, percent));
        // Fires the combo box listener, which then finds z equal to zoom and does nothing.
        zoomBox.setSelectedItem(zoom + "%");

        for(int i=0; i < pagePanel.getComponentCount(); i++)
        {
            ((Canvas)pagePanel.getComponent(i)).setScale(zoom / 100.0);
        }

        // The layout is deferred, so navTo sets the viewport's view size itself instead of waiting
        // for it.
        pagePanel.revalidate();

        if(document != null) navTo(p[0], p[1], p[2]);
    }

    public int getZoom()
    {
        return zoom;
    }

    /** the next zoom step up (dir 1) or down (dir -1) */
    void stepZoom(int dir)
    {
        for(int i=0; i < ZOOMS.length; i++)
        {
            // Walks ZOOMS upward for dir 1 and downward for dir -1, taking the first step beyond
            // the current zoom; for example from 130 it goes up to 150 or down to 125, and at 400
            // zoom in does nothing.
            int z = ZOOMS[dir > 0 ? i : ZOOMS.length - 1 - i];

            if(dir > 0 ? z > zoom : z < zoom)
            {
                setZoom(z);

                return;
            }
        }
    }

    void fitWidth()
    {
        // The viewport width less a gap on each side; for example an extent of 1210 leaves 1190.
        int w = scrollPane.getViewport().getExtentSize().width - 2*GAP;

        // Nothing happens while the viewport has no width; for example 1190 * 100 / 595 gives
        // 200%, with integer division rounding down.
        if(w > 0) setZoom(w * 100 / document.pageWidth);
    }

    public void navTo(int page, int x, int y)
    {
        // Out-of-range pages such as -1 are clamped before use.
        page = clampPage(page);

        double s = zoom / 100.0;
        JViewport vp = scrollPane.getViewport();
        Dimension d = pagePanel.getPreferredSize();
        Dimension e = vp.getExtentSize();

        // the view's size now, so that the place is not cut to an old size
        vp.setViewSize(new Dimension(Math.max(d.width, e.width), Math.max(d.height, e.height)));

        // For example at 200% with 842-high pages, page 1 starts its slot at 1694, so y 100 gives
        // vy 1894.
        int vx = (int)Math.round(x * s), vy = pagePanel.top(page) + (int)Math.round(y * s);

        // Clamping is skipped while the viewport has no height yet.
        if(e.height > 0)
        {
            // Keeps the view from scrolling past the end; for example a panel 1714 high in a
            // 600-high view allows vy up to 1114, and a panel smaller than the view gives 0.
            vx = Math.max(0, Math.min(vx, d.width - e.width));
            vy = Math.max(0, Math.min(vy, d.height - e.height));
        }

        vp.setViewPosition(new Point(vx, vy));

        updatePageField(page);
    }

    public int[] getPosition()
    {
        JViewport vp = scrollPane.getViewport();
        Point v = vp.getViewPosition();
        double s = zoom / 100.0;
        int page = 0, top = 0;
        // scrolled to the end: the last page (it may start below the view's top)
        boolean end = v.y > 0 && v.y + vp.getExtentSize().height >= pagePanel.getHeight();

        // Walks the page slots until it reaches the one holding the view's top; the last page is
        // the upper bound even when the view is below it.
        while(page < pagePanel.getComponentCount() - 1)
        {
            int h = pagePanel.getComponent(page).getPreferredSize().height + GAP;

            // For example at 100% with 842-high pages and v.y 900: slot 0 ends at 852, which is
            // not past 900, so page 1 with top 852 is chosen.
            if(!end && top + h > v.y) break;

            top += h;
            page++;
        }

        // x and y are divided by the scale to get page units, with y measured from the gap above
        // the page, which matches how navTo adds top(page); the example above gives y 48.
        return new int[] { page, (int)Math.round(v.x / s), (int)Math.round((v.y - top) / s) };
    }

    public Point2D getScale()
    {
        // The zoom is the same on both axes.
        return new Point2D.Double(zoom / 100.0, zoom / 100.0);
    }
}
