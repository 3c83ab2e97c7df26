/*
 * Builds small JPD zip files and drives JpdViewer's two views through paging, zoom, links, the
 * navigation tree, key bindings and toolbar layout, mostly without showing a window. Each test
 * makes its own viewer with viewer(), reads the current page with page(), and fires actions from
 * toolbar buttons by index or from key bindings looked up through key(). Many checks depend on
 * fixed component indices in the toolbars and popup menus, so reordering those in the viewer
 * breaks these tests. Commands that open dialogs reuse JpdStandInsTest.answer and its static
 * title.
 */
package com.hg.jpd;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

public class JpdViewsTest
{
    /** a viewer of a JPD whose documents T1, T2, ... have the pages counted */
    private static JpdViewer viewer(int[] pages) throws Exception
    {
        File f = File.createTempFile("views", ".jpd");
        // The file is removed when the JVM exits, not at the end of the test.
        f.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        for(int d=0; d < pages.length; d++)
        {
            // Each document d gets an info entry naming it T(d+1) with a 200 by 300 page and its
            // page count, then one entry per page with a single text item; {4, 3} gives T1 with
            // four pages and T2 with three.
            zip.putNextEntry(new ZipEntry("com/hg/jpd/" + d + "/info"));
            zip.write(("name=T" + (d + 1) + "\npageWidth=200\npageHeight=300\npageCount=" + pages[d] +
                "\n").getBytes("UTF-8"));
            for(int i=0; i < pages[d]; i++)
            {
                zip.putNextEntry(new ZipEntry("com/hg/jpd/" + d + "/page" + i));
                zip.write(("text 10 20 12 #000000 page " + i + "\n").getBytes("UTF-8"));
            }
        }
        // The zip must be closed, and so complete, before open reads it.
        zip.close();
        JpdViewer v = new JpdViewer();
        v.open(f.getPath());
        return v;
    }

    private static JpdViewer viewer(int pages) throws Exception
    {
        return viewer(new int[] { pages });
    }

    private static int page(JpdViewer v)
    {
        // Element 0 of the view's position is the 0-based page index.
        return v.getView().getPosition()[0];
    }

    /** the action a key runs on c (a view's paging keys or the viewer's F keys) */
    private static Action key(JComponent c, int cond, String key)
    {
        // Looks up the key stroke's binding under cond, then the action for that binding; a key
        // with no binding gives null here and a NullPointerException in the caller.
        return c.getActionMap().get(c.getInputMap(cond).get(KeyStroke.getKeyStroke(key)));
    }

    /**
     * i counts every child of the bar, so the indices used below follow the viewer's toolbar order
     * exactly.
     */
    private static void click(JComponent bar, int i)
    {
        ((AbstractButton)bar.getComponent(i)).doClick();
    }

    @Test
    public void zoomAndPageButtons() throws Exception
    {
        JpdViewer v = viewer(3);
        DocView dv = (DocView)v.getView();
        // Button 17 of the document view's bar moves from the first page to the second.
        click(dv.toolBar, 17);
        assertEquals(1, page(v));
        dv.setZoom(150);
        // Zoom is in percent, so 150 gives a canvas scale of 1.5; zooming leaves the page where it
        // was.
        assertEquals(1.5, v.canvas(0).getScale(), 1e-9);
        assertEquals(1, page(v));
        click(dv.toolBar, 6);
        assertEquals(200, dv.getZoom());
        dv.setZoom(5000);
        // setZoom clamps to the range 10 to 800: 5000 gives 800 and 0 gives 10.
        assertEquals(800, dv.getZoom());
        dv.setZoom(0);
        assertEquals(10, dv.getZoom());
        click(dv.toolBar, 18);
        assertEquals(2, page(v));
        key(dv.pagePanel, JComponent.WHEN_FOCUSED, "HOME").actionPerformed(null);
        assertEquals(0, page(v));
    }

    @Test
    public void slideViewThumbsAndImageType() throws Exception
    {
        JpdViewer v = viewer(3);
        v.getView().navTo(1, 0, 0);
        // Switching the view type keeps the page, which is 1 before and after.
        v.changeType();
        SlideView sv = (SlideView)v.getView();
        assertEquals(1, page(v));
        // Page canvases move between views, so canvas 1 now sits in the slide panel.
        assertSame(sv.slidePanel, v.canvas(1).getParent());
        // a space typed in a text item of the shown page stays in the item
        Item it = new Item("text", "t", new java.awt.Rectangle(1, 1, 50, 20), false, "");
        v.canvas(1).add(it.getComp());
        // Dispatches a space key press on the item's component; the page staying at 1 shows that
        // the item handles the space, not the slide view's paging key.
        SwingUtilities.processKeyBindings(new KeyEvent(it.getComp(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SPACE, ' '));
        assertEquals(1, page(v));
        // Two RIGHT presses from page 1 of 3 reach page 2 and stop there.
        for(int i=0; i < 2; i++) key(sv.getViewComponent(), JComponent.WHEN_FOCUSED, "RIGHT").actionPerformed(null);
        assertEquals(2, page(v)); // and not past the last
        click(sv.toolBar, 13); // Thumbnails off: the page takes their room
        // The size and layout are forced because the viewer is not on screen; with thumbnails
        // hidden, the slide panel starts at x = 0.
        sv.getViewComponent().setSize(400, 300);
        sv.getViewComponent().doLayout();
        assertEquals(0, sv.slidePanel.getX());
        v.changeType();
        assertTrue(v.getView() instanceof DocView);
        assertEquals(2, page(v));
        // Back in the document view, page 2 is kept and canvas 1 returns to the page panel.
        assertSame(((DocView)v.getView()).pagePanel, v.canvas(1).getParent());

        JpdViewer img = viewer(2);
        // The image type opens as a slide view with neither thumbnails nor toolbar; showing the
        // bar then puts the toolbar straight into the viewer.
        img.setType(JpdViewer.TYPE_IMG);
        sv = (SlideView)img.getView();
        assertFalse(sv.isThumbsVisible());
        assertFalse(img.isBarVisible());
        img.setBarVisible(true);
        assertSame(img, sv.toolBar.getParent());
        assertTrue(sv.toolBar.isVisible());
    }

    @Test
    public void navTreeAndLinks() throws Exception
    {
        // every document of the file is reached by links and the tree
        JpdViewer v = viewer(new int[] { 4, 3 });
        // A link is "#document,page" with both numbers 1-based: "#2,2" opens T2 (3 pages) at page
        // index 1.
        v.go("#2,2");
        assertEquals(3, v.getPageCount());
        assertEquals(1, page(v));
        v.go("#1,3");
        assertEquals(4, v.getPageCount());
        assertEquals(2, page(v));
        // A page past the end gives the last one: 99 in T1 gives index 3.
        v.go("#1,99");
        assertEquals(3, page(v));
        v.go("#7,0"); // no 7th document: the first page of this one
        assertEquals(0, page(v));
        v.setNavVisible(true);
        // The tree path is a document name followed by a page label; "Page 3" is index 2.
        v.navTo(new String[] { "T2", "Page 3" });
        assertEquals(3, v.getPageCount());
        assertEquals(2, page(v));

        // F3 (toolbar) keeps the tree's width (shown, on the event thread)
        final JpdViewer shown = v;
        final int[] w = new int[2];
        // Runs on the event thread with a real frame so that the split pane gets actual sizes.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                JFrame f = new JFrame();
                f.getContentPane().add(shown);
                f.setSize(600, 400);
                f.setVisible(true);
                // Component 1 of the viewer is the split pane with the tree on its left.
                JSplitPane sp = (JSplitPane)shown.getComponent(1);
                sp.setDividerLocation(123);
                f.validate();
                w[0] = sp.getLeftComponent().getWidth();
                shown.setBarVisible(false);
                f.validate();
                w[1] = sp.getLeftComponent().getWidth();
                f.dispose();
            }
        });
        // Hiding the toolbar must not move the divider, so the tree's width before and after must
        // match.
        assertEquals(w[0], w[1]);
    }

    @Test
    public void commandIds() throws Exception
    {
        final JpdViewer v = viewer(2);
        int cond = JComponent.WHEN_IN_FOCUSED_WINDOW;
        // The F keys are bound on the viewer for WHEN_IN_FOCUSED_WINDOW: F2 shows the tree, F3
        // hides the bar and F4 switches to the slide view.
        key(v, cond, "F2").actionPerformed(null);
        assertTrue(v.getView().isNavVisible());
        key(v, cond, "F3").actionPerformed(null);
        assertFalse(v.isBarVisible());
        key(v, cond, "F4").actionPerformed(null);
        assertTrue(v.getView() instanceof SlideView);

        String[] keys = { "F1", "ctrl O", "ctrl S", "ctrl P" };
        // the print dialog shows only when the machine has a printer (CUPS, see README)
        String[] titles = { "About", "Open", "Save",
            PrintServiceLookup.lookupDefaultPrintService() == null ? null : "Print" };
        for(int i=0; i < keys.length; i++)
        {
            // title is reset on each pass so a title left from the previous key cannot match;
            // answer is given no file, so file choosers are closed too, and the timer is stopped
            // in case no dialog came.
            JpdStandInsTest.title = null;
            Timer t = JpdStandInsTest.answer(null, null);
            key(v, cond, keys[i]).actionPerformed(null);
            t.stop();
            assertEquals(titles[i], JpdStandInsTest.title);
        }
    }

    @Test
    public void toolbarAndMenuPlaces() throws Exception
    {
        for(int k=0; k < 2; k++)
        {
            // Runs twice: k = 0 without an applet and k = 1 with one; every toolbar index is one
            // higher in applet mode, so the open button sits at index k.
            JpdViewer v = new JpdViewer(k == 0 ? null : new JApplet());
            v.setDocument(viewer(1).document);
            v.setOpenEnable(true);
            DocView dv = (DocView)v.getView();
            v.changeType();
            SlideView sv = (SlideView)v.getView();
            Component[] opens = { dv.toolBar.getComponent(k), sv.toolBar.getComponent(k),
                dv.pagePanel.menu.getComponent(4), sv.slidePanel.menu.getComponent(12) };
            // Both toolbars and both popup menus must run the viewer's single openAction once
            // opening is enabled.
            for(int i=0; i < opens.length; i++)
            {
                assertSame(v.openAction, ((AbstractButton)opens[i]).getAction());
            }
            assertTrue(dv.pagePanel.menu.getComponent(7) instanceof javax.swing.JSeparator);
            assertTrue(sv.slidePanel.menu.getComponent(15) instanceof javax.swing.JSeparator);
            // With a one-page document, eight document-view items from 11 + k and seven slide-view
            // items from 5 + k are hidden, while 10 + k, 4 + k and 12 + k stay shown.
            for(int i=0; i < 8; i++)
            {
                assertFalse(dv.toolBar.getComponent(11 + k + i).isVisible());
                if(i < 7) assertFalse(sv.toolBar.getComponent(5 + k + i).isVisible());
            }
            assertTrue(dv.toolBar.getComponent(10 + k).isVisible());
            assertTrue(sv.toolBar.getComponent(4 + k).isVisible());
            assertTrue(sv.toolBar.getComponent(12 + k).isVisible());
            // A two-page document makes slide-view item 5 + k and document-view item 18 + k
            // visible.
            v.setDocument(viewer(2).document);
            assertTrue(sv.toolBar.getComponent(5 + k).isVisible());
            assertTrue(dv.toolBar.getComponent(18 + k).isVisible());
        }
    }
}
