/*
 * Loads a JPD document from class-path resources or from a map of streams: the info properties,
 * one command list per page, and optional source bytes. Each page keeps its drawing commands as
 * String[] parts and its item commands as Item objects, and the same Items are also collected in
 * one list for the whole document. Painting, link lookup, printing and every export format walk
 * these same page lists. Items are found by name through getItem, and the first match wins. A
 * component is enabled only when both active, which is false while printing, and the item's own
 * flag are true.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A JPD document: N/info (properties), N/pageK (one drawing command a line), N/source.
 * Page commands: text X Y SIZE COLOR TEXT, line X1 Y1 X2 Y2 COLOR, rect X Y W H STROKE FILL,
 * link X Y W H URL, item TYPE NAME X Y W H REQUIRED VALUE; the last field runs to the end of
 * the line, "\n" and "\\" in it stand for a line break and a backslash.
 */
public class Document implements Printable
{
    /**
     * Paired by index with PARTS.
     */
    private static final String[] COMMANDS = { "text", "line", "rect", "link", "item" };
    /**
     * Field count of each command, including the command word; used as the split limit so that the
     * last field keeps its spaces. For example "text 10 20 12 #000000 Hello world" splits into 6
     * parts, with "Hello world" as the last.
     */
    private static final int[] PARTS = { 6, 6, 7, 6, 9 };

    public String name = "";
    /**
     * Defaults that are used when the info entry or one of its keys is missing.
     */
    public int pageWidth = 595, pageHeight = 842, pageCount = 1;
    public String stateFileName = "";
    public boolean xdataEnabled;
    public String saveAction = "";

    /**
     * Only one of prefix and entries is set, depending on the constructor; entry() checks entries
     * first.
     */
    private String prefix;
    private HashMap entries;

    /**
     * Each element is a list holding String[] commands and Items in file order, which is also the
     * paint order.
     */
    private ArrayList pages = new ArrayList(); // per page: String[] commands and Items
    /**
     * The same Item objects as in pages, in page and file order, so a value change is seen by both
     * lists.
     */
    private ArrayList items = new ArrayList();
    /**
     * Kept as bytes so that getSource can return a fresh stream every time.
     */
    private byte[] source;
    /**
     * Sized in load, once pageCount is known; an element stays null until createCanvas is called
     * for that page.
     */
    private Canvas[] canvases;
    private boolean active = true;

    /** the document whose entries are the resources prefix/info, ... next to Resource */
    public Document(String prefix)
    {
        this.prefix = prefix;

        // Fails with IllegalArgumentException when an entry cannot be read or a number in the data
        // is malformed.
        load();
    }

    /** the document of the entries "info", "page0", ..., "source" (InputStreams) */
    public Document(HashMap entries)
    {
        this.entries = entries;

        load();
    }

    private InputStream entry(String key)
    {
        // A key missing from the map gives null, which load treats as an absent entry.
        if(entries != null) return (InputStream)entries.get(key);

        // A relative name is resolved in Resource's package; it gives null when there is no such
        // resource.
        return Resource.class.getResourceAsStream(prefix + "/" + key);
    }

    private void load()
    {
        try
        {
            Properties info = new Properties();
            InputStream is = entry("info");

            if(is != null)
            {
                // Read with a UTF-8 reader instead of the ISO-8859-1 that
                // Properties.load(InputStream) would use.
                info.load(new InputStreamReader(is, "UTF-8"));
                is.close();
            }

            name = info.getProperty("name", "");
            // A malformed number throws NumberFormatException, which is not caught below; it is
            // already an IllegalArgumentException.
            pageWidth = Integer.parseInt(info.getProperty("pageWidth", "595"));
            pageHeight = Integer.parseInt(info.getProperty("pageHeight", "842"));
            pageCount = Integer.parseInt(info.getProperty("pageCount", "1"));
            stateFileName = info.getProperty("stateFileName", "");
            xdataEnabled = "true".equals(info.getProperty("xdata"));
            saveAction = info.getProperty("saveAction", "");

            for(int k=0; k < pageCount; k++)
            {
                // A missing page entry gives an empty page rather than an error.
                pages.add(readPage(entry("page" + k)));
            }

            is = entry("source");

            if(is != null)
            {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                StreamUtil.copy(is, bo);
                is.close();
                source = bo.toByteArray();
            }
        }
        catch(IOException ex)
        {
            // I/O failures are wrapped so that both constructors fail with the same unchecked
            // type.
            throw new IllegalArgumentException(ex.toString());
        }

        // Created after the pages are read, so that it has one slot per page.
        canvases = new Canvas[pageCount];
    }

    private ArrayList readPage(InputStream is) throws IOException
    {
        ArrayList ops = new ArrayList();

        if(is == null) return ops;

        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String line;

        while((line = in.readLine()) != null)
        {
            int c = COMMANDS.length - 1;
            while(c >= 0 && !line.startsWith(COMMANDS[c] + " ")) c--;

            // Blank lines and unknown commands are skipped without error.
            if(c < 0) continue;

            int n = PARTS[c];
            // For example "rect 0 0 10 10 #000000 -" with n 7 gives 7 parts.
            String[] p = line.split(" ", n);

            // A line may lack only the last field; anything shorter is rejected.
            if(p.length < n - 1) throw new IOException("bad page command: " + line);

            // For example "link 1 2 3 4" gives 5 of its 6 parts. Appending " -" makes 6, and then
            // the last part is blanked. A trailing space would already yield an empty sixth part,
            // because a positive limit keeps trailing empty strings.
            if(p.length < n)
            {
                // the last field is empty
                p = (line + " -").split(" ", n);
                p[n - 1] = "";
            }

            // Only the last field can hold escapes; pageText escapes the same field when writing.
            p[n - 1] = unescape(p[n - 1]);

            if(c == 4)
            {
                // Parts are type, name, x, y, w, h, required and value; only the exact text "true"
                // marks the item as required.
                Item it = new Item(p[1], p[2], new Rectangle(Integer.parseInt(p[3]),
                    Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6])),
                    "true".equals(p[7]), p[8]);

                // The same object goes into both lists.
                ops.add(it);
                items.add(it);
            }
            else
            {
                // Parses the numeric fields only to fail early: 3 for text (x, y, size) and 4 for
                // the other commands. Colours are decoded only when the page is painted.
                for(int i=1; i <= (c == 0 ? 3 : 4); i++) Integer.parseInt(p[i]);

                ops.add(p);
            }
        }

        return ops;
    }

    static String escape(String s)
    {
        // Backslashes are doubled first; doing it after the newlines would double the backslash of
        // each "\n" marker.
        return s.replace("\\", "\\\\").replace("\n", "\\n");
    }

    static String unescape(String s)
    {
        StringBuffer bo = new StringBuffer();

        for(int i=0; i < s.length(); i++)
        {
            char c = s.charAt(i);

            // A backslash keeps the character after it, except that n becomes a newline; for
            // example "\\n" reads as a backslash followed by n. A lone trailing backslash stays as
            // it is.
            if(c == '\\' && i + 1 < s.length())
            {
                c = s.charAt(++i);
                if(c == 'n') c = '\n';
            }

            bo.append(c);
        }

        return bo.toString();
    }

    private static Color color(String s)
    {
        // "-" means no colour and gives null; any other text must be a number Color.decode
        // accepts, such as "#ff0000".
        return s.equals("-") ? null : Color.decode(s);
    }

    private static int num(String[] p, int i)
    {
        return Integer.parseInt(p[i]);
    }

    public Canvas getCanvas(int page)
    {
        // null until createCanvas has been called for this page.
        return canvases[page];
    }

    public Canvas createCanvas(int page)
    {
        // Replaces any earlier canvas for the page; the new canvas adds the page's item components
        // itself.
        canvases[page] = new Canvas(this, page);

        return canvases[page];
    }

    List getItems(int page)
    {
        // A new list on every call, in page order.
        ArrayList list = new ArrayList();
        ArrayList ops = (ArrayList)pages.get(page);

        for(int i=0; i < ops.size(); i++)
        {
            if(ops.get(i) instanceof Item) list.add(ops.get(i));
        }

        return list;
    }

    /** the URL of the link at x, y (page units), or null */
    String getLink(int page, int x, int y)
    {
        ArrayList ops = (ArrayList)pages.get(page);

        // Searches from the end so that, where links overlap, the one listed later wins.
        for(int i=ops.size()-1; i >= 0; i--)
        {
            if(ops.get(i) instanceof String[])
            {
                String[] p = (String[])ops.get(i);

                // Rectangle.contains leaves out the right and bottom edges; for example "link 10
                // 10 20 5" is hit at (29, 14) but not at (30, 14).
                if(p[0].equals("link") && new Rectangle(num(p, 1), num(p, 2),
                    num(p, 3), num(p, 4)).contains(x, y))
                {
                    return p[5];
                }
            }
        }

        return null;
    }

    /** paints the page's commands in page units; with items, their values too */
    void paintPage(Graphics2D g, int page, boolean withItems)
    {
        ArrayList ops = (ArrayList)pages.get(page);

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        for(int i=0; i < ops.size(); i++)
        {
            if(ops.get(i) instanceof Item)
            {
                // Items are skipped on screen, where their components paint them, and painted only
                // for print and image output.
                if(withItems) ((Item)ops.get(i)).paint(g);

                continue;
            }

            String[] p = (String[])ops.get(i);

            if(p[0].equals("text"))
            {
                // A new font for each text command, with the size in page units.
                g.setFont(new Font("SansSerif", Font.PLAIN, num(p, 3)));
                g.setColor(color(p[4]));
                g.drawString(p[5], num(p, 1), num(p, 2));
            }
            else if(p[0].equals("line"))
            {
                g.setColor(color(p[5]));
                g.drawLine(num(p, 1), num(p, 2), num(p, 3), num(p, 4));
            }
            else if(p[0].equals("rect"))
            {
                Color stroke = color(p[5]), fill = color(p[6]);

                // The fill is drawn before the stroke so that the outline stays on top.
                if(fill != null)
                {
                    g.setColor(fill);
                    g.fillRect(num(p, 1), num(p, 2), num(p, 3), num(p, 4));
                }

                if(stroke != null)
                {
                    g.setColor(stroke);
                    g.drawRect(num(p, 1), num(p, 2), num(p, 3), num(p, 4));
                }
            }
        }
    }

    /** paints the page at 1 unit = 1 point (pf may be null) */
    public int print(Graphics g, PageFormat pf, int page) throws PrinterException
    {
        // Valid pages are 0 to pageCount - 1; any higher index ends a print job.
        if(page >= pageCount) return NO_SUCH_PAGE;

        // A copy, so that the rendering hints set in paintPage do not stay on the caller's
        // graphics.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setColor(Color.white);
        // The white background also matters for toImage, whose RGB images start out black.
        g2.fillRect(0, 0, pageWidth, pageHeight);
        // true: item values are painted here because there are no components on a printer or an
        // image.
        paintPage(g2, page, true);
        g2.dispose();

        return PAGE_EXISTS;
    }

    /** false while printing: the item components are disabled */
    public void setActive(boolean b)
    {
        // Each item keeps its own enabled flag, so setActive(true) restores its own state instead
        // of enabling everything.
        active = b;

        for(int i=0; i < items.size(); i++)
        {
            Item it = (Item)items.get(i);
            it.getComp().setEnabled(active && it.enabled);
        }
    }

    public InputStream getSource()
    {
        // A new stream over the same bytes on every call; null when there was no source entry.
        return source == null ? null : new ByteArrayInputStream(source);
    }

    // items

    public Item getItem(String name)
    {
        // The first item with the name; a later item with the same name cannot be reached by name.
        for(int i=0; i < items.size(); i++)
        {
            if(((Item)items.get(i)).getName().equals(name)) return (Item)items.get(i);
        }

        return null;
    }

    public List getItems()
    {
        // A copy, so changes to the returned list do not affect the document.
        return new ArrayList(items);
    }

    /** puts item in the place of the item named name (and in its page's canvas) */
    public void setItem(String name, Item item)
    {
        Item old = getItem(name);

        if(old == null) return;

        // The new item takes the old one's index, so the document order is kept.
        items.set(items.indexOf(old), item);

        for(int k=0; k < pageCount; k++)
        {
            ArrayList ops = (ArrayList)pages.get(k);
            int i = ops.indexOf(old);

            if(i >= 0)
            {
                ops.set(i, item);

                // The item is replaced in the page list even when that page has no canvas yet.
                if(canvases[k] != null)
                {
                    canvases[k].add(item.getComp());
                    // Re-applying the current scale gives the new component its bounds and font,
                    // which it would otherwise lack under the null layout.
                    canvases[k].setScale(canvases[k].getScale());
                }
            }
        }
    }

    /** the item's value, null if there is no such item */
    public String getItemValue(String name)
    {
        Item it = getItem(name);

        return it == null ? null : it.getValue();
    }

    public void setItemValue(String name, String value)
    {
        Item it = getItem(name);

        if(it != null) it.setValue(value);
    }

    public Map getItemValues()
    {
        // Keeps document order; with duplicate names, the later item's value replaces the earlier
        // one's under the first position.
        LinkedHashMap map = new LinkedHashMap();

        for(int i=0; i < items.size(); i++)
        {
            Item it = (Item)items.get(i);
            map.put(it.getName(), it.getValue());
        }

        return map;
    }

    public void setItemValues(Map map)
    {
        Iterator it = map.keySet().iterator();

        while(it.hasNext())
        {
            String key = (String)it.next();
            // Names with no item are ignored by setItemValue.
            setItemValue(key, (String)map.get(key));
        }
    }

    public void clearItemsValue()
    {
        for(int i=0; i < items.size(); i++)
        {
            ((Item)items.get(i)).setValue("");
        }
    }

    /** names the first required empty item in a message and returns false */
    public boolean validateItems()
    {
        for(int i=0; i < items.size(); i++)
        {
            Item it = (Item)items.get(i);

            // Only an empty string counts as empty; a value of spaces counts as filled.
            if(it.required && it.getValue().length() == 0)
            {
                JOptionPane.showMessageDialog(it.getComp(),
                    Resource.getString("Please fill in") + ": " + it.getName(),
                    Resource.getString("JPD Viewer"), JOptionPane.WARNING_MESSAGE);

                // The dialog is modal, so focus moves to the item after it closes.
                it.getComp().requestFocus();

                return false;
            }
        }

        return true;
    }

    public void setItemsEnable(boolean b)
    {
        for(int i=0; i < items.size(); i++)
        {
            // Goes by name, so with duplicate names the first item is set each time and the later
            // ones are never set.
            setItemEnable(((Item)items.get(i)).getName(), b);
        }
    }

    public void setItemEnable(String name, boolean b)
    {
        Item it = getItem(name);

        if(it != null)
        {
            it.enabled = b;
            // The component also stays disabled while the document is inactive.
            it.getComp().setEnabled(active && b);
        }
    }

    public void setItemVisible(String name, boolean b)
    {
        Item it = getItem(name);

        if(it != null) it.getComp().setVisible(b);
    }

    private static String xml(String s)
    {
        // & is replaced first so that the entities added next are not escaped again; quotes are
        // escaped so the result can be used in attributes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").
            replace("\"", "&quot;");
    }

    /** <data><item name="...">value</item>...</data> */
    public String getXmlData(String encoding)
    {
        // The encoding is only written into the declaration; the caller chooses the bytes, and
        // save uses UTF-8 with "UTF-8".
        StringBuffer bo = new StringBuffer("<?xml version=\"1.0\" encoding=\"" +
            encoding + "\"?>\n<data>\n");

        for(int i=0; i < items.size(); i++)
        {
            Item it = (Item)items.get(i);

            bo.append("<item name=\"").append(xml(it.getName())).append("\">").
                append(xml(it.getValue())).append("</item>\n");
        }

        return bo.append("</data>\n").toString();
    }

    /** sets the values of the items named in the item data */
    public void readData(InputStream is)
    {
        try
        {
            // Takes every item element anywhere in the data; an element without a name attribute
            // gets "" as its name.
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().
                parse(is).getElementsByTagName("item");

            for(int i=0; i < list.getLength(); i++)
            {
                Element e = (Element)list.item(i);

                setItemValue(e.getAttribute("name"), e.getTextContent());
            }
        }
        catch(Exception ex)
        {
            // Any parse or read failure becomes an IllegalArgumentException carrying the original
            // message.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    private static String encode(String s, String encoding)
    {
        try
        {
            // Form encoding, so for example a space becomes "+".
            return URLEncoder.encode(s, encoding);
        }
        catch(UnsupportedEncodingException ex)
        {
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /** &name=value... of every item */
    public String getItemsQuery(String encoding)
    {
        StringBuffer names = new StringBuffer();

        for(int i=0; i < items.size(); i++)
        {
            // The names are joined with commas and passed to getQuery, which splits them again.
            names.append(i > 0 ? "," : "").append(((Item)items.get(i)).getName());
        }

        return getQuery(names.toString(), encoding);
    }

    /** &name=value... of the items named in the comma separated names (go adds no "&") */
    public String getQuery(String names, String encoding)
    {
        StringBuffer bo = new StringBuffer();
        // For example "a, b,c" gives a, b and c after trimming; with items a=1 and b="x y" and no
        // item c, the result is "&a=1&b=x+y".
        String[] p = names.split(",");

        for(int i=0; i < p.length; i++)
        {
            String value = getItemValue(p[i].trim());

            // Names with no item are left out.
            if(value == null) continue;

            bo.append("&");

            bo.append(encode(p[i].trim(), encoding)).append("=").append(encode(value, encoding));
        }

        return bo.toString();
    }

    // saving

    private String pageText(int page)
    {
        // The reverse of readPage: one line per command, so reading the text back gives the same
        // lists.
        StringBuffer bo = new StringBuffer();
        ArrayList ops = (ArrayList)pages.get(page);

        for(int i=0; i < ops.size(); i++)
        {
            if(ops.get(i) instanceof Item)
            {
                // Items write their own command line.
                bo.append(((Item)ops.get(i)).toCommand());
            }
            else
            {
                String[] p = (String[])ops.get(i);

                // Fields are joined with single spaces; only the last one is escaped, which
                // matches unescape on reading.
                for(int j=0; j < p.length - 1; j++) bo.append(p[j]).append(" ");

                bo.append(escape(p[p.length - 1]));
            }

            bo.append("\n");
        }

        return bo.toString();
    }

    private void writeEntries(ZipOutputStream zip) throws IOException
    {
        Properties info = new Properties();
        info.setProperty("name", name);
        info.setProperty("pageWidth", "" + pageWidth);
        info.setProperty("pageHeight", "" + pageHeight);
        info.setProperty("pageCount", "" + pageCount);
        info.setProperty("stateFileName", stateFileName);
        info.setProperty("xdata", "" + xdataEnabled);
        info.setProperty("saveAction", saveAction);

        // One writer serves every entry; Properties.store flushes it, and each page is flushed by
        // hand before the next entry starts.
        Writer w = new OutputStreamWriter(zip, "UTF-8");

        // With prefix "0", Document(prefix) reads these entries back, because Resource is in
        // com.hg.jpd and its relative resource names resolve there.
        zip.putNextEntry(new ZipEntry("com/hg/jpd/0/info"));
        info.store(w, null);

        for(int k=0; k < pageCount; k++)
        {
            zip.putNextEntry(new ZipEntry("com/hg/jpd/0/page" + k));
            w.write(pageText(k));
            w.flush();
        }

        if(source != null)
        {
            zip.putNextEntry(new ZipEntry("com/hg/jpd/0/source"));
            // The source is copied as raw bytes, as it was read.
            zip.write(source);
        }
    }

    /** the viewer's classes, from the directory or jar Resource was loaded from */
    private void writeClasses(ZipOutputStream zip) throws Exception
    {
        // The directory or jar that the viewer's classes were loaded from.
        File f = new File(Resource.class.getProtectionDomain().getCodeSource().
            getLocation().toURI());

        if(f.isDirectory())
        {
            // Not recursive: only the files directly in com/hg/jpd are considered, and only names
            // ending in ".class" are copied.
            File[] files = new File(f, "com/hg/jpd").listFiles();

            for(int i=0; i < files.length; i++)
            {
                if(files[i].getName().endsWith(".class"))
                {
                    zip.putNextEntry(new ZipEntry("com/hg/jpd/" + files[i].getName()));

                    InputStream in = new FileInputStream(files[i]);
                    StreamUtil.copy(in, zip);
                    in.close();
                }
            }
        }
        else
        {
            ZipFile jar = new ZipFile(f);
            Enumeration en = jar.entries();

            while(en.hasMoreElements())
            {
                ZipEntry e = (ZipEntry)en.nextElement();
                String s = e.getName();

                // "com/hg/jpd/" is 11 characters long, so a slash after it would mean a
                // subdirectory, such as the document entries under com/hg/jpd/0/; those are
                // skipped.
                if(s.startsWith("com/hg/jpd/") && s.endsWith(".class") &&
                    s.indexOf("/", 11) < 0)
                {
                    zip.putNextEntry(new ZipEntry(s));
                    StreamUtil.copy(jar.getInputStream(e), zip);
                }
            }

            jar.close();
        }
    }

    private BufferedImage toImage(int page, double sx, double sy) throws PrinterException
    {
        // Rounded up; for example a 595 x 842 page at 2 x 2 gives a 1190 x 1684 image.
        BufferedImage img = new BufferedImage((int)Math.ceil(pageWidth * sx),
            (int)Math.ceil(pageHeight * sy), BufferedImage.TYPE_INT_RGB);

        Graphics2D g = img.createGraphics();
        g.scale(sx, sy);
        // print does not use the page format, so null is accepted.
        print(g, null, page);
        g.dispose();

        return img;
    }

    /**
     * jar, jpd, txt, htm, xdat, or an image format (png, jpg, gif; several pages go into
     * a zip of page images); closes out
     */
    public void save(OutputStream out, String format, double sx, double sy) throws Exception
    {
        try
        {
            if(format.equals("jar") || format.equals("jpd"))
            {
                ZipOutputStream zip;

                // A jar gets a manifest that names the viewer as its main class, plus the viewer
                // classes, before the document entries; a jpd holds the entries only.
                if(format.equals("jar"))
                {
                    Manifest mf = new Manifest();
                    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
                    mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.hg.jpd.JpdViewer");

                    zip = new JarOutputStream(out, mf);
                    writeClasses(zip);
                }
                else
                {
                    zip = new ZipOutputStream(out);
                }

                writeEntries(zip);
                // finish() completes the zip without closing out; the finally block closes it.
                zip.finish();
            }
            else if(format.equals("xdat"))
            {
                out.write(getXmlData("UTF-8").getBytes("UTF-8"));
            }
            else if(format.equals("txt"))
            {
                out.write(toText().getBytes("UTF-8"));
            }
            else if(format.equals("htm") || format.equals("html"))
            {
                out.write(toHtml().getBytes("UTF-8"));
            }
            else if(pageCount == 1)
            {
                // ImageIO.write returns false when no writer exists for the format name; that is
                // turned into an error.
                if(!ImageIO.write(toImage(0, sx, sy), format, out))
                {
                    throw new IOException(Resource.getString("Unknown format") + ": " + format);
                }
            }
            else
            {
                ZipOutputStream zip = new ZipOutputStream(out);

                for(int k=0; k < pageCount; k++)
                {
                    // One image per page, named from 1, for example "1.png" and "2.png".
                    zip.putNextEntry(new ZipEntry((k + 1) + "." + format));

                    if(!ImageIO.write(toImage(k, sx, sy), format, zip))
                    {
                        throw new IOException(Resource.getString("Unknown format") + ": " + format);
                    }
                }

                zip.finish();
            }
        }
        finally
        {
            // out is closed whether saving succeeds or fails.
            out.close();
        }
    }

    /** the texts and item values, a line each; a blank line between pages */
    private String toText()
    {
        StringBuffer bo = new StringBuffer();

        for(int k=0; k < pageCount; k++)
        {
            ArrayList ops = (ArrayList)pages.get(k);

            // Each line already ends with a newline, so one more before every page after the first
            // leaves a blank line.
            if(k > 0) bo.append("\n");

            for(int i=0; i < ops.size(); i++)
            {
                Object op = ops.get(i);

                // Empty values are skipped; lines, rectangles and links add nothing to the text.
                if(op instanceof Item && ((Item)op).getValue().length() > 0)
                {
                    bo.append(((Item)op).getValue()).append("\n");
                }
                else if(op instanceof String[] && ((String[])op)[0].equals("text"))
                {
                    bo.append(((String[])op)[5]).append("\n");
                }
            }
        }

        return bo.toString();
    }

    /** each page a box: an svg with the drawing, the links and items placed over it */
    private String toHtml()
    {
        StringBuffer bo = new StringBuffer("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" +
            xml(name) + "</title></head>\n<body style=\"background:#ccc\">\n");

        for(int k=0; k < pageCount; k++)
        {
            ArrayList ops = (ArrayList)pages.get(k);
            // Links and items are collected apart and appended after the svg, so that they lie on
            // top of it.
            StringBuffer over = new StringBuffer();

            bo.append("<div style=\"position:relative;background:#fff;margin:8px;width:" +
                pageWidth + "px;height:" + pageHeight + "px\">\n<svg width=\"" + pageWidth +
                "\" height=\"" + pageHeight + "\" style=\"position:absolute;left:0;top:0\">\n");

            for(int i=0; i < ops.size(); i++)
            {
                if(ops.get(i) instanceof Item)
                {
                    Item it = (Item)ops.get(i);
                    Rectangle r = it.bounds;
                    // Page units are used directly as CSS pixels.
                    String style = " name=\"" + xml(it.getName()) + "\" style=\"position:absolute;left:" +
                        r.x + "px;top:" + r.y + "px;width:" + r.width + "px;height:" + r.height +
                        "px;box-sizing:border-box;margin:0\"";

                    // "textarea" gives a textarea, "checkbox" gives a checkbox that is checked
                    // when the value is not empty, and any other type gives a text input.
                    if(it.type.equals("textarea"))
                    {
                        over.append("<textarea" + style + ">" + xml(it.getValue()) + "</textarea>\n");
                    }
                    else if(it.type.equals("checkbox"))
                    {
                        over.append("<input type=\"checkbox\"" + style +
                            (it.getValue().length() > 0 ? " checked" : "") + ">\n");
                    }
                    else
                    {
                        over.append("<input type=\"text\"" + style + " value=\"" +
                            xml(it.getValue()) + "\">\n");
                    }

                    continue;
                }

                String[] p = (String[])ops.get(i);

                if(p[0].equals("text"))
                {
                    bo.append("<text x=\"" + p[1] + "\" y=\"" + p[2] + "\" font-size=\"" + p[3] +
                        "\" font-family=\"sans-serif\" fill=\"" + p[4] + "\">" + xml(p[5]) + "</text>\n");
                }
                else if(p[0].equals("line"))
                {
                    bo.append("<line x1=\"" + p[1] + "\" y1=\"" + p[2] + "\" x2=\"" + p[3] +
                        "\" y2=\"" + p[4] + "\" stroke=\"" + p[5] + "\"/>\n");
                }
                else if(p[0].equals("rect"))
                {
                    // "-" becomes "none", just as color("-") means no colour when painting.
                    bo.append("<rect x=\"" + p[1] + "\" y=\"" + p[2] + "\" width=\"" + p[3] +
                        "\" height=\"" + p[4] + "\" stroke=\"" + (p[5].equals("-") ? "none" : p[5]) +
                        "\" fill=\"" + (p[6].equals("-") ? "none" : p[6]) + "\"/>\n");
                }
                else
                {
                    over.append("<a href=\"" + xml(p[5]) + "\" style=\"position:absolute;left:" +
                        p[1] + "px;top:" + p[2] + "px;width:" + p[3] + "px;height:" + p[4] +
                        "px\"></a>\n");
                }
            }

            bo.append("</svg>\n").append(over).append("</div>\n");
        }

        return bo.append("</body></html>\n").toString();
    }
}
