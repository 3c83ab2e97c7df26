/*
 * Tests the JPD viewer and its Document against a three page sample written as a zip. The zip
 * holds an info entry of key=value lines, one entry per page of drawing and item lines, and a
 * source entry. The sample is opened through JpdViewer, then checked for metadata, item values,
 * saving in every format, printing, validation, XML data, links and queries, a state file that
 * restores zoom, position and view type, canvas scaling, and the line rules Document applies when
 * parsing. JpdStandInsTest.answer sets the reply for the next dialog and is called before the step
 * that shows it.
 */
package com.hg.jpd;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JpdDocumentTest
{
    /**
     * One string per page. Each line is a drawing command (rect, text, line), a form item (type,
     * name, x, y, width, height, required flag, optional value with \n escapes) or a link
     * (rectangle and target).
     */
    static final String[] PAGES = {
        "rect 40 40 515 60 #000080 #ddeeff\n" +
        "text 60 80 24 #000080 Sample JPD 示例\n" +
        "line 40 120 555 120 #ff0000\n" +
        "text 60 160 14 #000000 Name:\n" +
        "item text name 140 145 200 20 true\n" +
        "text 60 200 14 #000000 Agree:\n" +
        "item checkbox agree 140 187 20 20 false\n" +
        "text 60 240 14 #000000 Notes:\n" +
        "item textarea notes 140 225 300 60 false line one\\nline two\n" +
        "text 60 320 14 #0000ff Go to page 3\n" +
        "link 60 305 120 20 #1,3\n" +
        "text 60 350 14 #0000ff Reset\n" +
        "link 60 335 60 20 act:reset\n",
        "text 60 80 18 #000000 Page two\n" +
        "rect 60 100 200 100 #008000 -\n" +
        "item text city 60 220 200 20 false Berlin\n",
        "text 60 80 18 #000000 Page three\n" +
        "line 60 100 300 300 #000000\n"
    };

    /** writes a three page sample JPD (also used for trying the viewer by hand) */
    public static File writeSample(File f, String stateFileName) throws Exception
    {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        // One UTF-8 writer serves every entry, so it is flushed before each putNextEntry to keep
        // its buffered text in the right entry.
        Writer w = new OutputStreamWriter(zip, "UTF-8");

        // pageCount 3 matches the three PAGES strings, and xdata=true turns on the item data file.
        zip.putNextEntry(new ZipEntry("com/hg/jpd/0/info"));
        w.write("name=Sample\npageWidth=595\npageHeight=842\npageCount=3\nstateFileName=" +
            stateFileName + "\nxdata=true\nsaveAction=\n");
        w.flush();

        // Page entries are numbered from 0, matching "page0" in parse below.
        for(int k=0; k < PAGES.length; k++)
        {
            zip.putNextEntry(new ZipEntry("com/hg/jpd/0/page" + k));
            w.write(PAGES[k]);
            w.flush();
        }

        zip.putNextEntry(new ZipEntry("com/hg/jpd/0/source"));
        w.write("the source");
        // Closing the writer also closes the zip stream, which finishes the archive.
        w.close();

        return f;
    }

    private static JpdViewer open(String stateFileName) throws Exception
    {
        // A fresh temp file per call, removed when the JVM exits.
        File f = File.createTempFile("sample", ".jpd");
        f.deleteOnExit();

        JpdViewer viewer = new JpdViewer();
        viewer.open(writeSample(f, stateFileName).getPath());

        return viewer;
    }

    /**
     * A null argument leaves that entry out of the map, so Document falls back to its defaults.
     */
    private static Document parse(String info, String page) throws Exception
    {
        HashMap map = new HashMap();
        if(info != null) map.put("info", new ByteArrayInputStream(info.getBytes("UTF-8")));
        if(page != null) map.put("page0", new ByteArrayInputStream(page.getBytes("UTF-8")));

        return new Document(map);
    }

    @Test
    public void openDocument() throws Exception
    {
        // the start builds and shows the window on the event thread only
        final boolean[] elsewhere = new boolean[1];
        // The manager records whether any repaint was requested from a thread other than the event
        // thread.
        RepaintManager.setCurrentManager(new RepaintManager()
        {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h)
            {
                elsewhere[0] |= !SwingUtilities.isEventDispatchThread();
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        JpdViewer.main(new String[] { writeSample(File.createTempFile("sample", ".jpd"), "").getPath() });
        // An empty task on the event queue returns only after the work main queued before it has
        // run.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
        // Null puts back the default repaint manager for later tests.
        RepaintManager.setCurrentManager(null);
        // The window main opened is taken as the last frame; it is disposed at once and then only
        // read.
        Frame[] frames = Frame.getFrames();
        JFrame frame = (JFrame)frames[frames.length - 1];
        frame.dispose();
        assertFalse(elsewhere[0]);
        assertEquals("Sample - JPD Viewer", frame.getTitle());
        JpdViewer viewer = (JpdViewer)frame.getContentPane().getComponent(0);

        assertEquals(3, viewer.getPageCount());
        assertEquals(595, viewer.getPageWidth());
        assertEquals("line one\nline two", viewer.getItemValue("notes"));
        assertEquals("Berlin", viewer.getItemValue("city"));

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        StreamUtil.copy(viewer.getSource(), bo);
        assertEquals("the source", bo.toString());
    }

    @Test(timeout = 60000) // a failed save waits on its error dialog
    public void saveEveryFormat() throws Exception
    {
        // An empty state file name keeps this viewer from writing or reading a state file.
        JpdViewer viewer = open("");
        viewer.setItemValue("name", "Ann");

        // jar: the viewer's classes, a manifest starting it, the document
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        viewer.save(bo, "jar");
        // The jar must carry the viewer's classes next to the document entries so it can run by
        // itself.
        JarInputStream jar = new JarInputStream(new ByteArrayInputStream(bo.toByteArray()));
        assertEquals("com.hg.jpd.JpdViewer", jar.getManifest().getMainAttributes().getValue("Main-Class"));
        String names = "";
        for(ZipEntry e; (e = jar.getNextEntry()) != null; ) names += e.getName() + ";";
        assertTrue(names, names.indexOf("com/hg/jpd/JpdViewer.class;") >= 0 &&
            names.indexOf("com/hg/jpd/0/page2;") >= 0 && names.indexOf("com/hg/jpd/0/source;") >= 0);

        // jpd read back keeps the filled value, texts and link
        bo = new ByteArrayOutputStream();
        viewer.save(bo, "jpd");
        JpdViewer copy = new JpdViewer();
        copy.open(new ByteArrayInputStream(bo.toByteArray()));
        assertEquals(3, copy.getPageCount());
        assertEquals("Ann", copy.getItemValue("name"));
        assertEquals("line one\nline two", copy.getItemValue("notes"));

        bo = new ByteArrayOutputStream();
        viewer.save(bo, "txt");
        assertTrue(bo.toString("UTF-8").startsWith("Sample JPD 示例\nName:\nAnn\n"));

        bo = new ByteArrayOutputStream();
        viewer.save(bo, "htm");
        assertTrue(bo.toString("UTF-8").indexOf("<input type=\"text\" name=\"name\"") > 0);

        // several pages of an image format: a zip of page images at the scale
        String[] formats = { "png", "jpg", "gif" };
        for(int i=0; i < formats.length; i++)
        {
            bo = new ByteArrayOutputStream();
            // At scale 0.5 a 595 by 842 page becomes 297.5 by 421, written as 298 by 421; the
            // pages are zip entries named from 1.
            viewer.save(bo, formats[i], 0.5, 0.5);
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bo.toByteArray()));
            for(int k=1; k <= 3; k++)
            {
                assertEquals(k + "." + formats[i], zip.getNextEntry().getName());
                BufferedImage img = ImageIO.read(zip);
                assertEquals(298, img.getWidth());
                assertEquals(421, img.getHeight());
            }
            assertNull(zip.getNextEntry());
        }

        // xdat round trip: Ctrl+S, a name without a dot in a folder with one, then open(path)
        File x = new File(System.getProperty("java.io.tmpdir"), "v1.0");
        // The folder name contains a dot while the file name has none, so the ".xdat" extension
        // must still be added to "saved".
        x.mkdir();
        JpdStandInsTest.answer(new File(x, "saved"), null);
        viewer.save();
        // The values are cleared first, so "Ann" can only come from the saved file.
        viewer.clearItemsValue();
        viewer.open(new File(x, "saved.xdat").getPath());
        assertEquals("Ann", viewer.getItemValue("name"));
    }

    @Test
    public void printPaintsPageAndItems() throws Exception
    {
        JpdViewer viewer = open("");
        viewer.setItemValue("agree", "true");

        BufferedImage img = new BufferedImage(595, 842, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        assertEquals(Printable.PAGE_EXISTS, viewer.print(g, 0, 595, 842));
        // (300, 50) lies inside the rectangle 40,40 to 555,100, which is filled with the last
        // colour of its line.
        assertEquals(new Color(0xddeeff).getRGB(), img.getRGB(300, 50));
        // Row 120 is the red line from x 40 to 555.
        assertTrue(new Color(img.getRGB(300, 120)).getGreen() < 128); // the red line
        int dark = 0; // the check mark inside the box
        // The area 144 to 154 by 192 to 202 lies inside the checkbox at 140,187 of size 20. Any
        // pixel that is not opaque white (-1) counts as part of the mark.
        for(int x=144; x < 155; x++) for(int y=192; y < 203; y++) if(img.getRGB(x, y) != -1) dark++;
        assertTrue(dark > 5);
        // Page index 3 is past the three pages.
        assertEquals(Printable.NO_SUCH_PAGE, viewer.print(g, 3, 595, 842));
    }

    @Test
    public void itemsValidateResetXmlData() throws Exception
    {
        JpdViewer viewer = open("");

        // Three items are on page one and "city" is on page two.
        assertEquals(4, viewer.getItems().size());
        JpdStandInsTest.answer(null, null);
        // "name" is the only item marked required, and it is empty; the null reply closes the
        // message dialog.
        assertFalse(viewer.validateItems());
        assertEquals("Please fill in: name", JpdStandInsTest.message);

        viewer.setItemValue("name", "A&B <\"x\"> 名");
        assertTrue(viewer.validateItems());
        ((JCheckBox)viewer.getItem("agree").getComp()).setSelected(true);
        assertEquals("true", viewer.getItemValues().get("agree"));

        String xml = viewer.getXmlData();
        // &, <, ", > are escaped in the XML, while the Chinese character is written as it is.
        assertTrue(xml, xml.indexOf("<item name=\"name\">A&amp;B &lt;&quot;x&quot;&gt; 名</item>") > 0);
        viewer.clearItemsValue();
        assertEquals("", viewer.getItemValue("agree"));
        viewer.setXmlData(xml);
        assertEquals("A&B <\"x\"> 名", viewer.getItemValue("name"));
        assertEquals("true", viewer.getItemValue("agree"));

        // a new item takes the old one's place in its page
        Canvas canvas = viewer.canvas(1);
        Item city = new Item("textarea", "city", new java.awt.Rectangle(0, 0, 50, 50), false, "Rome");
        viewer.setItem("city", city);
        assertSame(canvas, city.getComp().getParent());
        // Page two still has one item: the new item replaced the old one rather than being added
        // beside it.
        assertEquals(1, canvas.getComponentCount());

        viewer.setItemEnable("name", false);
        viewer.setItemsEnable(true);
        // setItemsEnable(true) after setItemEnable(false) enables "name" again, so it shows
        // enabled once the document is active.
        viewer.document.setActive(false);
        assertFalse(viewer.getItem("name").getComp().isEnabled());
        viewer.document.setActive(true);
        assertTrue(viewer.getItem("name").getComp().isEnabled());
    }

    @Test
    public void goResetLinksQuery() throws Exception
    {
        JpdViewer viewer = open("");
        viewer.setItemValue("name", "A B&C");
        viewer.setItemValue("agree", "true");

        // each item brings its separator: a link's own query is kept
        assertEquals("&name=A+B%26C&agree=true", viewer.document.getQuery("name, agree,nothing", "UTF-8"));
        // Spaces around names are ignored and the unknown "nothing" is skipped. Spaces become "+",
        // "&" becomes %26 and a newline becomes %0A.
        assertEquals("&name=A+B%26C&agree=true&notes=line+one%0Aline+two&city=Berlin",
            viewer.document.getItemsQuery("UTF-8"));

        // a data link saves its data to the file chosen
        File hi = new File(System.getProperty("java.io.tmpdir"), "hi.txt");
        JpdStandInsTest.answer(hi, null);
        // The data link's payload is decoded and written to the chosen file, which the next line
        // reads back as "hi".
        viewer.go("data:hi.txt;base64,aGk=");
        assertEquals("hi", new String(java.nio.file.Files.readAllBytes(hi.toPath())));

        // clicking the page's "Reset" link (act:reset) clears the items
        Canvas canvas = viewer.canvas(0);
        canvas.setScale(1);
        // At scale 1, the point (70, 340) lies in the reset link's rectangle, x 60 to 120 and y
        // 335 to 355.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 70, 340, 1, false));
        assertEquals("", viewer.getItemValue("name"));
    }

    @Test
    public void stateAndItemDataWrittenAndReread() throws Exception
    {
        // A unique name keeps the state file and its ".xdat" file apart from other runs.
        String state = "jpd-test-" + System.nanoTime();
        File f = new File(System.getProperty("java.io.tmpdir"), state);
        File x = new File(f.getPath() + ".xdat");
        final JpdViewer viewer = open(state);
        final JFrame frame = new JFrame();
        final int[] page = new int[1];
        try
        {
            // the shown viewer is used on the event thread only, as the window uses it
            SwingUtilities.invokeAndWait(new Runnable() { public void run()
            {
                viewer.setItemValue("name", "Zed");
                frame.getContentPane().add(viewer);
                frame.setSize(600, 500);
                frame.setVisible(true);
            } });
            SwingUtilities.invokeAndWait(new Runnable() { public void run()
            {
                viewer.setNavVisible(true);
                viewer.setBarVisible(false);
                ((DocView)viewer.getView()).setZoom(200);
                // The position is page 2 with offsets 10 and 50, read back below as the same three
                // numbers.
                viewer.getView().navTo(2, 10, 50);
                viewer.writeState();
            } });
            // Both the state file and the item data file must be written and not empty.
            assertTrue(f.length() > 0 && x.length() > 0);

            JpdViewer w = open(state);
            assertEquals("Zed", w.getItemValue("name"));
            assertEquals(200, ((DocView)w.getView()).getZoom());
            assertArrayEquals(new int[] { 2, 10, 50 }, w.getView().getPosition());
            assertTrue(w.getView().isNavVisible());
            assertFalse(w.isBarVisible());

            // reopened (Ctrl+O) in the shown viewer: setting the item data must not scroll to
            // the items
            SwingUtilities.invokeAndWait(new Runnable() { public void run()
            {
                // Run on the event thread, the same way the window runs it.
                viewer.open(viewer.documentPath);
            } });
            // Gives any work queued by the reopen time to run before the position is read.
            Thread.sleep(500);
            SwingUtilities.invokeAndWait(new Runnable() { public void run()
            {
                page[0] = viewer.getView().getPosition()[0];
            } });
            // The view stays on page 2 rather than moving to where the items are.
            assertEquals(2, page[0]);

            // the slide view and its thumbnails
            w.changeType();
            ((SlideView)w.getView()).setThumbsVisible(false);
            // The slide view and its hidden thumbnails are saved with the state and are expected
            // back after the next open.
            w.writeState();
            w = open(state);
            assertTrue(w.getView() instanceof SlideView);
            assertEquals(2, w.getView().getPosition()[0]);
            assertFalse(((SlideView)w.getView()).isThumbsVisible());
        }
        finally
        {
            frame.dispose();
            f.delete();
            x.delete();
        }
    }

    @Test
    public void canvasOfPage() throws Exception
    {
        JpdViewer viewer = open("");
        Canvas canvas = viewer.canvas(0);

        // The canvas lives in the document view's page panel and is returned again on a second
        // call, not rebuilt.
        assertSame(((DocView)viewer.getView()).pagePanel, canvas.getParent());
        assertSame(canvas, viewer.canvas(0));
        // The three components are page one's items name, agree and notes.
        assertEquals(3, canvas.getComponentCount());
        canvas.setScale(2);
        assertEquals(1190, canvas.getPreferredSize().width);
        // Doubling the scale doubles the item bounds: 140,145,200,20 becomes 280,290,400,40.
        assertEquals(new java.awt.Rectangle(280, 290, 400, 40), viewer.getItem("name").getComp().getBounds());
    }

    @Test
    public void formatRules() throws Exception
    {
        // nothing: an empty one-page A4 document
        Document empty = parse(null, null);
        // With neither info nor a page, the document has one page of A4 height 842.
        assertEquals(1, empty.pageCount);
        assertEquals(842, empty.pageHeight);
        assertEquals("", empty.saveAction);
        assertNull(empty.getSource());
        // A prefix with no entries also gives one page.
        assertEquals(1, new Document("no-such-prefix").pageCount);

        // a missing last field is empty, unknown lines are skipped, escapes in the last field
        Document d = parse("pageCount=1\nname=名\nxdata=true\n",
            "item text a 1 2 3 4 true\nitem textarea b 1 2 3 4 false x\\\\y \\n z\n# note\nfoo 1 2\n");
        assertEquals("名", d.name);
        assertTrue(d.xdataEnabled);
        // "a" has no value field after "true", so its value is empty.
        assertEquals("", d.getItemValue("a"));
        // In the last field, "\\" reads as one backslash and "\n" as a newline, giving x\y, a
        // newline, then " z".
        assertEquals("x\\y \n z", d.getItemValue("b"));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        d.save(bo, "jpd", 1, 1);
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bo.toByteArray()));
        // Skips the first entry to reach the page.
        zip.getNextEntry();
        assertEquals("com/hg/jpd/0/page0", zip.getNextEntry().getName());
        // Saving writes back only the item lines, since the comment and the unknown "foo" line
        // were dropped. The empty value leaves a trailing space after "true", and the escapes are
        // written again.
        assertEquals("item text a 1 2 3 4 true \nitem textarea b 1 2 3 4 false x\\\\y \\n z\n",
            new String(zip.readAllBytes(), "UTF-8"));

        try
        {
            // "x" where a number is expected makes the parse fail with NumberFormatException.
            parse(null, "line 1 2 x 4 #000000\n");
            fail("bad number");
        }
        catch(NumberFormatException ex) {}

        try
        {
            // An unknown format name fails with an IOException.
            d.save(new ByteArrayOutputStream(), "nope", 1, 1);
            fail("unknown format");
        }
        catch(java.io.IOException ex) {}
    }
}
