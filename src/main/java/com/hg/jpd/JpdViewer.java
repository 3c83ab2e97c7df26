/*
 * A Swing component that displays one of several documents, in either a page view or a slide view,
 * with an optional navigation tree, toolbar and status line. The documents come from bundled
 * resources at startup or from a zip stream read by open(InputStream). One shared document list
 * feeds the tree and both views, and the current document is the target of every printing, saving,
 * form-item and data call. View settings travel through one binary layout: readConfig reads it
 * from viewer.cfg or from a per-document file in the temp directory, and writeState writes it back
 * there when the document changes or the window closes. Links, about-box hyperlinks and configured
 * save actions all go through go(), which sends each string to navigation, scripts, file saves,
 * built-in commands or form submission.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.print.PrinterException;
import java.awt.print.Printable;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/** JPD Viewer */

public class JpdViewer extends JComponent
    implements HyperlinkListener
{
    /**
     * The same list object is passed to the NavTree, DocView and SlideView constructors. Code here
     * clears and refills it in place and never replaces it.
     */
    private ArrayList documents;

    /**
     * getView treats any value other than TYPE_SLIDE as the page view. setType folds TYPE_IMG into
     * TYPE_SLIDE before storing it.
     */
    private int viewType = 0;
    private NavTree navTree;
    /**
     * Stays null until the constructor's call to setDocument. rebuildLayout and getNavTree check
     * for that.
     */
    protected Document document;
    private JSplitPane splitPane;
    /**
     * Remembered across layout rebuilds because the split pane is re-filled each time. It is also
     * written to and read from the state layout.
     */
    private int dividerLocation = 160;
    private JLabel statusLabel = new JLabel();

    private DocView docView;
    private SlideView slideView;

    /**
     * Pending slide-view settings. readConfig and setType can change them before any SlideView
     * exists, and syncSlideView pushes them into the view.
     */
    private boolean showThumbs = true;
    private boolean showToolbar = true;

    protected JApplet applet;

    public static final int TYPE_DOC = 0, TYPE_SLIDE = 1, TYPE_IMG = 2;

    /**
     * Held in fields so the constructor can bind the same instances to Ctrl+O, Ctrl+S and Ctrl+P.
     */
    protected CommandAction openAction = new CommandAction(this, 22);
    protected CommandAction saveAction = new CommandAction(this, 16);
    protected CommandAction printAction = new CommandAction(this, 3);
    /**
     * Last path opened or saved. The save choosers open in it, and the open chooser receives it
     * through setPath.
     */
    protected String documentPath = "";

    /**
     * Read by updateButtonVisibility to show or hide the matching toolbar buttons and popup-menu
     * entries in both views.
     */
    private boolean openEnabled = true;
    private boolean saveEnabled = true;
    private boolean printEnabled = true;

    /**
     * Prepended by go() to link targets that contain no colon. setHrefPrefix keeps it either empty
     * or ending in a slash.
     */
    private String hrefPrefix = "";

    public void setStatus(String text)
    {
        statusLabel.setText(text);
    }

    /**
     * Rebuilds the children from scratch on every call: the toolbar (when shown) goes north, the
     * split pane or the bare view goes in the center, and the status label goes south. Callers run
     * it after any change to view type, toolbar or navigation visibility.
     */
    protected void rebuildLayout()
    {
        removeAll();

        if(getView().isBarVisible()) add(getView().getToolBar(), BorderLayout.NORTH);

        if(getView().isNavVisible())
        {
            if(splitPane == null)
            {
                splitPane = new JSplitPane();
            }
            else
            {
                // Captures the divider position before the pane is re-filled, so a position the
                // user dragged to survives the rebuild.
                dividerLocation = splitPane.getDividerLocation();
            }

            // The nav tree is fetched through getNavTree so that it is created lazily and
            // re-pointed at the current document.
            splitPane.setLeftComponent(getNavTree());
            splitPane.setRightComponent(getView().getViewComponent());
            splitPane.setDividerLocation(dividerLocation);
            splitPane.setOneTouchExpandable(true);
            add(splitPane, BorderLayout.CENTER);
        }
        else
        {
            add(getView().getViewComponent(), BorderLayout.CENTER);
        }

        add(statusLabel, BorderLayout.SOUTH);

        // Hiding and re-showing the component makes Swing lay out and repaint the freshly added
        // children.
        setVisible(false);
        setVisible(true);

        // Gives keyboard focus to the visible view. The cast matches getView, which returns the
        // DocView whenever the type is not TYPE_SLIDE.
        if(viewType == TYPE_SLIDE)
        {
            getView().getViewComponent().requestFocus();
        }
        else
        {
            ((DocView)getView()).pagePanel.requestFocus();
        }
    }

    /**
     * Creates the tree on first use and keeps it pointed at the current document. The equals check
     * avoids resetting the tree when the document has not changed.
     */
    private NavTree getNavTree()
    {
        if(navTree == null)
        {
            navTree = new NavTree(documents, this);

            if(document != null) navTree.setDocument(document);
        }

        if(document != null && !document.equals(navTree.getDocument()))
        {
            navTree.setDocument(document);
        }

        return navTree;
    }

    /**
     * Creates each view on first request and returns the one matching viewType. A new SlideView
     * gets syncSlideView right away so any pending thumbnail and toolbar settings take effect.
     */
    protected ViewBase getView()
    {
        ViewBase view;

        if(viewType == TYPE_SLIDE)
        {
            if(slideView == null)
            {
                slideView = new SlideView(this, documents);

                syncSlideView();
            }

            view = slideView;
        }
        else
        {
            if(docView == null)
            {
                docView = new DocView(this, documents);
            }

            view = docView;
        }

        return view;
    }

    public String getTitle()
    {
        return getView().getTitle();
    }

    /**
     * The order matters. writeState is called while this.document is still the outgoing document,
     * because the state file name comes from it. readState runs last, after the views hold the new
     * document, so the restored page and zoom apply to it.
     */
    protected void setDocument(Document doc)
    {
        if(document != null && document.stateFileName.length() > 0)
        {
            writeState();
        }

        this.document = doc;

        // a document of the file read stays with the others (navTo, the tree)
        if(!documents.contains(doc))
        {
            // The incoming document then becomes the list's only element, so the tree and views
            // never see a current document missing from the list.
            documents.clear();
            documents.add(document);
        }

        getView().setDocument(doc);

        if(getView().isNavVisible())
        {
            getNavTree().setDocument(doc);
        }

        // Shows a run of consecutive toolbar components only when the document has more than one
        // page. The slide toolbar covers seven and the page toolbar eight. The start index moves
        // up by one inside an applet; for example, a standalone page view toggles components 11
        // through 18.
        for(int i=0; i < 8; i++)
        {
            if(slideView != null)
            {
                if(i < 7)
                {
                    slideView.toolBar.getComponent((applet != null ? 6:5)+i).setVisible(
                    	document.pageCount > 1);
                }
            }

            if(docView != null)
            {
                docView.toolBar.getComponent((applet != null ? 12:11)+i).setVisible(
                	document.pageCount > 1);
            }
        }

        // Restores the saved view state and form data of the new document, if any exist in the
        // temp directory.
        readState();
    }

    public JpdViewer()
    {
        this(null);
    }

    /**
     * args[0], when given, is a local file path or a URL passed to open(String).
     */
    public static void main(final String[] args)
    {
        // built and shown on the event thread: from the main thread it could deadlock with it
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                start(args);
            }
        });
    }

    /**
     * Builds and shows the standalone window. open runs before setTitle so the title comes from
     * the loaded document.
     */
    private static void start(String[] args)
    {
        JFrame frame = new JFrame();
        final JpdViewer viewer = new JpdViewer();

        viewer.setFrame(frame);

        if(args.length > 0) viewer.open(args[0]);

        frame.setTitle(viewer.getTitle());
        frame.getContentPane().add(viewer);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Runs before EXIT_ON_CLOSE ends the JVM, so the view state of the last document
                // is saved on exit.
                viewer.writeState();
            }
        });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(800, 700);
        frame.setVisible(true);
    }

    /**
     * Binds keys, loads the bundled documents, builds the layout, applies viewer.cfg and then
     * selects the first document. rebuildLayout comes before readConfig so a view exists when the
     * config changes type or zoom.
     */
    public JpdViewer(JApplet applet)
    {
        // action ids bound to F1..F4
        int[] IDS = { 15, 12, 13, 14 };
        KeyStroke[] KEYS = {
            KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
            KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0)
        };
        // The WHEN_IN_FOCUSED_WINDOW map lets the shortcuts fire wherever focus sits inside the
        // window.
        ActionMap am = getActionMap();
        InputMap im = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        for(int i=0; i < IDS.length; i++)
        {
            // Each F-key maps to an Integer key, and the action map stores a CommandAction under
            // that same key with the same id.
            am.put(new Integer(IDS[i]), new CommandAction(this, IDS[i]));
            im.put(KEYS[i], new Integer(IDS[i]));
        }

        // The action map key is the action's own hash code, wrapped in an Integer. The input map
        // entry must use the same value to reach it.
        am.put(new Integer(openAction.hashCode()), openAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK), new Integer(openAction.hashCode()));

        am.put(new Integer(saveAction.hashCode()), saveAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), new Integer(saveAction.hashCode()));

        am.put(new Integer(printAction.hashCode()), printAction);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK), new Integer(printAction.hashCode()));

        this.applet = applet;

        documents = new ArrayList();

        int ix = 0;
        // Probes "0/info", "1/info", and so on until the first missing index. If indexes 0, 1 and
        // 3 exist, only two documents are loaded.
        while(Resource.class.getResource(""+ix+"/info") != null)
        {
            documents.add(new Document(""+ix));

            ix++;
        }

        // Guarantees a non-empty list so that documents.get(0) below cannot fail.
        if(documents.size() == 0)
        {
            documents.add(new Document("0"));
        }

        setLayout(new BorderLayout());

        rebuildLayout();

        // The bundled config is applied first. setDocument then calls readState, which can
        // override it with the state saved for that document.
        readConfig(Resource.class.getResourceAsStream("viewer.cfg"));

        setDocument((Document)documents.get(0));

        setPreferredSize(new Dimension(200, 200));
    }

    /**
     * Reads a fixed binary layout in the same order writeState writes it: int type, four booleans
     * (bar, nav, thumbs, toolbar), int zoom, three ints for page and offsets, and int divider. Any
     * exception, including a null or short stream, stops reading silently, and the values read up
     * to that point stay applied.
     */
    private void readConfig(InputStream is)
    {
        try
        {
            DataInputStream in = new DataInputStream(is);

            setType(in.readInt());

            setBarVisible(in.readBoolean());

            setNavVisible(in.readBoolean());

            showThumbs = in.readBoolean();

            showToolbar = in.readBoolean();

            // getView may already have created the slide view before the thumbnail and toolbar
            // flags were read, so the flags are pushed again here.
            if(viewType == TYPE_SLIDE) syncSlideView();

            // The zoom is read in every case to keep the stream aligned, but only the page view
            // uses it.
            int z = in.readInt();

            if(viewType == TYPE_DOC)
            {
                ((DocView)getView()).setZoom(z);
            }

            int pg = in.readInt();
            int wx = in.readInt();
            int wy = in.readInt();
            getView().navTo(pg, wx, wy);

            // The split pane exists only once the navigation panel has been shown. Until then the
            // value is just kept for the next rebuild.
            dividerLocation = in.readInt();
            if(splitPane != null) splitPane.setDividerLocation(dividerLocation);
        }
        catch(Exception ex) {}
    }

    /**
     * Requires slideView to be non-null. Both callers create it, or check the type, before
     * calling.
     */
    private void syncSlideView()
    {
        slideView.setThumbsVisible(showThumbs);

        slideView.setToolBarVisible(showToolbar);
    }

    /**
     * Acts on the current view only, and rebuilds the layout only when the value actually changes.
     */
    public void setBarVisible(boolean b)
    {
        if(getView().isBarVisible() != b)
        {
            getView().setBarVisible(b);

            rebuildLayout();
        }
    }

    public boolean isBarVisible()
    {
        return getView().isBarVisible();
    }

    public void setNavVisible(boolean b)
    {
        if(getView().isNavVisible() != b)
        {
            getView().setNavVisible(b);

            rebuildLayout();
        }
    }

    // TYPE_DOC, TYPE_SLIDE or TYPE_IMG (a slide view without thumbnails and toolbar)
    public void setType(int type)
    {
        // The comparison happens before TYPE_IMG is mapped. So TYPE_IMG still gets through while a
        // slide view is active and switches the thumbnail and toolbar flags off.
        if(viewType != type)
        {
            if(type == TYPE_IMG)
            {
                type = TYPE_SLIDE;

                showThumbs = false;
                showToolbar = false;
            }

            viewType = type;

            // The newly selected view gets the current document before the layout shows it.
            if(document != null)
            {
                getView().setDocument(document);
            }

            rebuildLayout();
        }
    }

    /**
     * Switches between page and slide view while keeping the page number from position[0]. The
     * scroll offsets reset to zero.
     */
    public void changeType()
    {
        int pg = getView().getPosition()[0];

        setType(viewType == TYPE_DOC ? TYPE_SLIDE : TYPE_DOC);

        getView().navTo(pg, 0, 0);
    }

    public void setFrame(JFrame frame)
    {
        getView().setFrame(frame);
    }

    /**
     * Validates form items, then builds print attributes from the page size, which is in points
     * (72 per inch). For example, 612 by 792 points asks for 8.5 by 11 inch media. The user picks
     * a printer in a dialog, and the document itself is printed as a Printable.
     */
    public void print()
    {
        if(!validateItems()) return;

        PrintRequestAttributeSet printAttr =
                    new HashPrintRequestAttributeSet();

        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

        PrintService[] printService = PrintServiceLookup.
                    lookupPrintServices(flavor, printAttr);
        PrintService defaultService = PrintServiceLookup.
                    lookupDefaultPrintService();

        // Without a default print service, no dialog appears and nothing is printed.
        if(defaultService != null)
        {
            printAttr.add(new JobName(document.name, Locale.getDefault()));

        	// findMedia returns the standard size closest to the page. If it finds none, no media
        	// attribute is added.
        	MediaSizeName pms = MediaSize.findMedia(
                document.pageWidth/72f, document.pageHeight/72f, MediaSize.INCH);
            if(pms != null) printAttr.add(pms);

            if(document.pageWidth > document.pageHeight)
            {
                printAttr.add(OrientationRequested.LANDSCAPE);
				// A wider-than-tall page requests landscape, and its printable area is given with
				// width and height swapped.
				printAttr.add(new MediaPrintableArea(0, 0,
					document.pageHeight/72f, document.pageWidth/72f, MediaSize.INCH));
            }
            else
            {
                printAttr.add(OrientationRequested.PORTRAIT);
				printAttr.add(new MediaPrintableArea(0, 0,
					document.pageWidth/72f, document.pageHeight/72f, MediaSize.INCH));
            }

            // Returns null when the user cancels. Otherwise it returns the chosen service, and the
            // user's changes are written into printAttr.
            defaultService = ServiceUI.printDialog(
                null, 200, 200, printService, defaultService, flavor, printAttr);
            if(defaultService != null)
            {
                // Items are deactivated during the job and reactivated afterwards, including after
                // an error, because the catch does not rethrow.
                setDocumentEnabled(false);

                try
                {
                    DocPrintJob pj = defaultService.createPrintJob();
                    HashDocAttributeSet hd = new HashDocAttributeSet();
                    Doc doc = new SimpleDoc(document, flavor, hd);
                    pj.print(doc, printAttr);
                }
                catch(Exception ex)
                {
                    showError(ex);
                }

                setDocumentEnabled(true);
            }
        }
    }

    /**
     * Prints without a dialog and without validating items. It picks the service whose name equals
     * printerName exactly, or the default service when the name is null or empty. When neither is
     * found, it reports an error that names the printer.
     */
    public void print(String printerName)
    {
        PrintRequestAttributeSet printAttr =
                    new HashPrintRequestAttributeSet();

        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;

        PrintService[] printService = PrintServiceLookup.
                    lookupPrintServices(flavor, printAttr);

        PrintService defaultService = null;

        if(printerName != null && printerName.length() != 0)
        {
        	for(int i = 0; i < printService.length; i++)
            {
            	if(printService[i].getName().equals(printerName))
                {
                	defaultService = printService[i];

                    break;
                }
            }
        }
        else
        {
        	defaultService = PrintServiceLookup.lookupDefaultPrintService();
        }

        if(defaultService != null)
        {
            printAttr.add(new JobName(document.name, Locale.getDefault()));

        	MediaSizeName pms = MediaSize.findMedia(
                document.pageWidth/72f, document.pageHeight/72f, MediaSize.INCH);
            if(pms != null) printAttr.add(pms);

            if(document.pageWidth > document.pageHeight)
            {
                printAttr.add(OrientationRequested.LANDSCAPE);
				printAttr.add(new MediaPrintableArea(0, 0,
					document.pageHeight/72f, document.pageWidth/72f, MediaSize.INCH));
            }
            else
            {
                printAttr.add(OrientationRequested.PORTRAIT);
				printAttr.add(new MediaPrintableArea(0, 0,
					document.pageWidth/72f, document.pageHeight/72f, MediaSize.INCH));
            }

            if(defaultService != null)
            {
                setDocumentEnabled(false);

                try
                {
                    DocPrintJob pj = defaultService.createPrintJob();
                    HashDocAttributeSet hd = new HashDocAttributeSet();
                    Doc doc = new SimpleDoc(document, flavor, hd);
                    pj.print(doc, printAttr);
                }
                catch(Exception ex)
                {
                    showError(ex);
                }

                setDocumentEnabled(true);
            }
        }
        else
        {
        	showError(new Exception("打印服务" +
            	printerName + "不存在"));
        }
    }

    /**
     * Brackets each print job, deactivating the document before it and reactivating it after.
     */
    private void setDocumentEnabled(boolean b)
    {
        document.setActive(b);
    }

    private String getParam(String name)
    {
        return getParam(name, "");
    }

    /**
     * Returns def when not running as an applet or when the applet has no such parameter. The
     * one-argument form uses an empty default, which callers test with length().
     */
    private String getParam(String name, String def)
    {
        String v = null;

        if(applet != null) v = applet.getParameter(name);

        return v != null ? v : def;
    }

    /**
     * Shows a file chooser. When the xdocServer applet parameter is set, the chosen file goes to
     * openXDoc for conversion by that server; otherwise it is opened directly.
     */
    public void open()
    {
        OpenFileChooser chooser = new OpenFileChooser();
        chooser.setPath(documentPath);
        chooser.setDialogTitle(Resource.getString("Open"));
        
        String server = getParam("xdocServer");

        String readFormat;

        if(server.length() > 0)
        {
            readFormat = getParam("readFormat");
        }
        else
        {
            // The xdat data format is offered only when the current document accepts data.
            readFormat = "jar,jpd";

            if(document.xdataEnabled)
            {
                readFormat = "xdat,"+readFormat;
            }
        }

        // An empty readFormat parameter leaves the chooser with no extension filter.
        if(readFormat.length() > 0)
        {
	        chooser.setFileFilter(new ExtensionFilter(readFormat.split(",")));
        }

        if(chooser.showOpenDialog(this) ==
    		JFileChooser.APPROVE_OPTION)
        {
            if(server.length() > 0)
            {
                openXDoc(server, chooser.getSelectedPath());
            }
            else
            {
                open(chooser.getSelectedPath());
            }
        }
    }

    /**
     * An existing local file is read from disk. Any other string is treated as a URL, so a path
     * that is neither fails with an exception.
     */
    private InputStream openStream(String path) throws Exception
    {
    	File f = new File(path);

        if(f.exists())
        {
			return new FileInputStream(f);
        }
        else
        {
			return new URL(path).openStream();
        }
    }

    /**
     * Uses the text after the last dot as the source format, or "xdoc" when the file name has no
     * dot. jpd and jar open directly. Other formats go to the server's conversion endpoint, and
     * the jpd it returns is opened. For example, a local "report.docx" is uploaded with
     * _xformat=docx.
     */
    public void openXDoc(String server, String url)
    {
        if(server.length() > 0)
        {
            try
            {
	            String templateFormat;
                
                // Checks the file name, not the whole path, so a dot in a directory name does not
                // count as an extension.
                if(new File(url).getName().indexOf(".") >= 0)
                {
	                templateFormat = url.substring(url.lastIndexOf(".")+1);
                }
                else
                {
	                templateFormat = "xdoc";
                }

                if(templateFormat.equals("jpd") ||
                	templateFormat.equals("jar"))
                {
	                open(url);

                    return;
                }

                HttpURLConnection conn = null;
                
            	File f = new File(url);

                // A local file is uploaded in the request body. Anything else is passed as an
                // encoded _url parameter for the server to fetch.
                if(f.exists())
                {
		            conn = (HttpURLConnection)new URL(
        	            server+"/xdoc?_func=to&_format=jpd&_xformat="+
                        	templateFormat).openConnection();
                    conn.setRequestProperty("Content-Type",
                        "application/octet-stream");
                    // setDoOutput makes the connection send a request body, turning it into a
                    // POST.
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    InputStream in = openStream(url);
                    try
                    {
                        StreamUtil.copy(in, out);
                    }
                    finally
                    {
                        in.close();
                    }
                    out.flush();
                    out.close();
                }
                else
                {
		            conn = (HttpURLConnection)new URL(
        	            server+"/xdoc?_func=to&_format=jpd&_url="+
                        	URLEncoder.encode(url, "utf-8")).openConnection();
                }

                open(conn.getInputStream());

                conn.disconnect();
	        }
	        catch(Exception ex)
	        {
                showError(ex);
	        }
        }
    }

    /**
     * A path ending in .xdat, in any case, fills the current document's data and keeps the
     * document list. Any other path replaces the list with the archive's documents. Errors are
     * shown only while the component is visible, so failures during start(), before the frame is
     * shown, pass silently.
     */
    public void open(String path)
    {
        documentPath = path;

        if(path.toLowerCase().endsWith(".xdat"))
        {
            try
            {
            	InputStream is = openStream(path);

                try
                {
                    document.readData(is);
                }
                finally
                {
                    is.close();
                }
            }
            catch(Exception ex)
            {
                if(isVisible()) showError(ex);
            }

            return;
        }

        documents.clear();

        try
        {
        	InputStream is = openStream(path);

            try
            {
                open(is);
            }
            finally
            {
                is.close();
            }
        }
        catch(Exception ex)
        {
            if(isVisible()) showError(ex);
        }
    }

    public InputStream getSource()
    {
    	return document.getSource();
    }

    /**
     * Buffers the whole zip in memory. It keeps the entries under com/hg/jpd/ except .class and
     * .gif files, keyed by their path with that prefix removed. Then it groups them by leading
     * index into Documents, applies viewer.cfg and calls the page script hook.
     */
    public void open(InputStream is) throws IOException
    {
        HashMap sources = new HashMap();

        ZipInputStream zip = new ZipInputStream(
            new BufferedInputStream(is));

        ZipEntry entry;

        while((entry = zip.getNextEntry()) != null)
		{
    		if(entry.getName().startsWith("com/hg/jpd/") &&
                !entry.getName().endsWith(".class") &&
                !entry.getName().endsWith(".gif"))
            {
				ByteArrayOutputStream bo =
                    new ByteArrayOutputStream();

           	    // A ZipInputStream reads only the current entry until that entry ends, so this
           	    // copies exactly one entry's bytes.
           	    StreamUtil.copy(zip, bo);

				sources.put(entry.getName().substring(
                    "com/hg/jpd/".length()),
                    new ByteArrayInputStream(bo.toByteArray()));
            }
		}

 		zip.close();

        int ix = 0;
        documents.clear();

        HashMap subSources;
        Document doc;
        // Indexes must run on from 0 without a gap. For example, "0/info", "0/page" and "1/info"
        // give document 0 the keys "info" and "page", and give document 1 the key "info".
        while(sources.containsKey(ix+"/info"))
        {
            Iterator it = sources.keySet().iterator();

            subSources = new HashMap();

            while(it.hasNext())
            {
                String s = (String)it.next();

                if(s.startsWith(ix+"/"))
                {
                    // Strips the index digits and the slash, so "12/info" becomes "info".
                    subSources.put(s.substring((""+ix).length()+1), sources.get(s));
                }
            }

            doc = new Document(subSources);

            documents.add(doc);

            ix++;
        }

        // When the archive has no viewer.cfg, get returns null and readConfig ignores the
        // resulting exception.
        readConfig((InputStream)sources.get("viewer.cfg"));

        if(documents.size() > 0)
        {
            setDocument((Document)documents.get(0));
        }
        else
        {
            // The placeholder is only added to the list, so the previous current document stays
            // selected.
            documents.add(new Document("0"));
        }

        // In an applet this calls onJpdOpen in the hosting page. Standalone, openLink ignores
        // javascript: URLs.
        go("js:onJpdOpen();");
    }

    public int getPageWidth()
    {
        return document.pageWidth;
    }

    public int getPageHeight()
    {
        return document.pageHeight;
    }

    public int getPageCount()
    {
        return document.pageCount;
    }

    /**
     * Returns the document's canvas for the index, creating it if absent. The viewer
     * back-reference is set on every call.
     */
    public Canvas canvas(int index)
    {
        Canvas canvas = document.getCanvas(index);

        if(canvas == null)
        {
            canvas = document.createCanvas(index);
        }
        
        canvas.viewer = this;

        return canvas;
    }

    /**
     * Server mode, used when xdocServer is set and the document has a source: xdoc copies the
     * source unchanged, jpd and jar are saved locally at the view scale, and other formats are
     * converted by the server and its response is written to the file. Without a server or source,
     * saveToChosenFile handles the save.
     */
    public void save()
    {
    	String server = getParam("xdocServer");

        if(server.length() > 0 && document.getSource() != null)
        {
            JFileChooser chooser = new JFileChooser(documentPath);
            chooser.setDialogTitle(Resource.getString("Save"));
            String writeFormat = getParam("writeFormat");

            if(writeFormat.length() > 0)
            {
                String[] formats = writeFormat.split(",");

                for(int i=0; i < formats.length; i++)
                {
	            	chooser.addChoosableFileFilter(
                    	new ExtensionFilter(new String[] { formats[i] }));
                }

                // Index 1 is the first filter added above, because JFileChooser lists its
                // accept-all filter first.
                chooser.setFileFilter(chooser.getChoosableFileFilters()[1]);
            }
    		if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        	{
    			documentPath = chooser.getSelectedFile().getPath();

                String fileFormat;

                if(chooser.getSelectedFile().getName().indexOf(".") >= 0)
                {
        	    	fileFormat = documentPath.substring(
                        documentPath.lastIndexOf(".")+1);
                }
                else
                {
                	if(chooser.getSelectedFile().getName().indexOf(".") >= 0 ||
                    	!(chooser.getFileFilter() instanceof ExtensionFilter))
                	{
	    		    	fileFormat = "xdoc";
                	}
                    else
                    {
                        // A name without an extension takes the selected filter's first extension,
                        // so "report" saved with a pdf filter becomes "report.pdf".
                        fileFormat = ((ExtensionFilter)chooser.getFileFilter()).
                            getExtensions()[0];
                    }

            		documentPath += "."+fileFormat;
            	}

                try
                {
                	if(fileFormat.equals("xdoc"))
                    {
                    	InputStream is = document.getSource();
	                    OutputStream out = new FileOutputStream(documentPath);
                        StreamUtil.copy(is, out);
                        is.close();
	        	        out.close();
                    }
                    else if(!fileFormat.equals("jpd") &&
                             !fileFormat.equals("jar"))
                    {
		                // The document's source is posted to the server with the target format,
		                // and the response body becomes the saved file.
		                HttpURLConnection conn =
        		            (HttpURLConnection)new URL(server+"/xdoc?_func=to&_format="+
                	            fileFormat).openConnection();
                        try
                        {
                            conn.setRequestProperty("Content-Type",
                                "application/octet-stream");
                            conn.setDoOutput(true);
                            OutputStream out = conn.getOutputStream();
                            StreamUtil.copy(document.getSource(), out);
                            out.flush();
                            out.close();

                            InputStream in = conn.getInputStream();
                            out = new FileOutputStream(documentPath);
                            try
                            {
                                StreamUtil.copy(in, out);
                            }
                            finally
                            {
                                in.close();
                                out.close();
                            }
                        }
                        finally
                        {
                            conn.disconnect();
                        }
                    }
                    else
                    {
                        // The current view's scale is passed along so the saved output matches
                        // what is shown.
                        Point2D point = getView().getScale();

                        document.save(new FileOutputStream(documentPath),
                            fileFormat, point.getX(), point.getY());
                	}
                }
                catch(Exception ex)
                {
                    showError(ex);
				}
            }
        }
        else
        {
    		saveToChosenFile();
        }
    }

    /**
     * Validates items first. A document saveAction that does not start with "act:" goes to go()
     * instead of a file. A single-line action gets "\n\nget" appended, so "submit.jsp" becomes a
     * GET with an empty target and the item query.
     */
    private void saveToChosenFile()
    {
        if(!validateItems()) return;

        if(document.saveAction.length() > 0 &&
            !document.saveAction.startsWith("act:"))
        {
            String action = document.saveAction;

            if(action.indexOf("\n") < 0)
            {
                action += "\n\nget";
            }

	        go(action);

            return;
        }

        String fileFormat;

        JFileChooser chooser = new JFileChooser(documentPath);
        chooser.setDialogTitle(Resource.getString("Save"));

        String writeFormat = "jar,jpd,txt,htm,png,jpg,gif";

        if(document.xdataEnabled)
        {
            writeFormat = "xdat,"+writeFormat;
        }

        chooser.setFileFilter(new ExtensionFilter(writeFormat.split(",")));
        // The chooser starts with the document's name as the suggested file.
        chooser.setSelectedFile(new File(document.name));
		if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
    	{
	    	documentPath = chooser.getSelectedFile().getPath();

            String path = documentPath;

            // The test is "> 0", so a name like ".cfg" counts as having no extension and gets the
            // default format appended.
            if(chooser.getSelectedFile().getName().indexOf(".") > 0)
            {
    	    	fileFormat = documentPath.substring(
                    documentPath.lastIndexOf(".")+1);
            }
            else
            {
                fileFormat = document.xdataEnabled ? "xdat" : "jar";
        		path += "."+fileFormat;
        	}

            // Other formats, such as the image types, produce one file per page, so multi-page
            // output gets ".zip" added: "out.png" for three pages becomes "out.png.zip", while a
            // single page stays "out.png".
            if(!fileFormat.equals("jar") &&
                !fileFormat.equals("jpd") &&
                !fileFormat.equals("txt") &&
                !fileFormat.equals("htm") &&
                !fileFormat.equals("html") &&
                !fileFormat.equals("xdat") &&
                document.pageCount > 1)
            {
        		path += ".zip";
            }
            
            try
            {
            	Point2D point = getView().getScale();

                document.save(new FileOutputStream(path),
                    fileFormat, point.getX(), point.getY());
            }
            catch(Exception ex)
            {
                showError(ex);
			}
        }
    }

    /**
     * Saves at scale 1 in both directions.
     */
    public void save(OutputStream out, String fileFormat) throws Exception
    {
    	save(out, fileFormat, 1, 1);
    }

    public void save(OutputStream out, String fileFormat, double scaleX, double scaleY)
    	throws Exception
    {
        document.save(out, fileFormat, scaleX, scaleY);
    }

    /**
     * An out-of-range tab keeps the current document. The page is then opened with zero offsets.
     */
    public void navTo(int tab, int page, int sec)
    {
        if(tab >= 0 && tab < documents.size() && documents.get(tab) != document)
        {
            setDocument((Document)documents.get(tab));
        }

        getView().navTo(page, 0, 0);
    }

    /**
     * Resolves the path through the navigation tree, creating the tree if needed.
     */
    public void navTo(String[] path)
    {
        getNavTree().navTo(path);
    }

    /**
     * The about box is an HTML pane with this viewer as its hyperlink listener, so clicked links
     * go through go().
     */
    public void about()
    {
        StringBuffer bo = new StringBuffer();

        bo.append("<html><b>").append(Resource.getString("JPD Viewer")).
            append(" 9.3.2").append("</b><br>");
        bo.append("<a href=\"http://www.viewer.example\">http://www.viewer.example</a><br>");
        bo.append("<a href=\"mailto:support@viewer.example\">support@viewer.example</a></html>");

        JEditorPane txt = new JEditorPane();
        txt.setContentType("text/html");
        txt.addHyperlinkListener(this);
        txt.setEditable(false);
        txt.setBorder(BorderFactory.createEtchedBorder());
        txt.setText(bo.toString());

        JOptionPane.showMessageDialog(this, txt,
            Resource.getString("About"),
            JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * An empty window name becomes "_blank". In an applet, a URL without a colon is resolved
     * against the page's document base. A leading slash keeps everything before the first slash at
     * or after index 9, which skips the scheme's two slashes. Otherwise the relative URL is
     * appended after the base's last slash.
     */
    private void openLink(String url, String win)
    {
    	if(win.length() == 0) win = "_blank";

        if(applet != null)
        {
            try
            {
                if(url.indexOf(":") < 0)
                {
                	String s = applet.getDocumentBase().toString();
                    
                    if(url.startsWith("/"))
                    {
	                    url = s.substring(0, s.indexOf("/", 9)) + url;
                    }
                    else
                    {
	                    url = s.substring(0, s.lastIndexOf("/")+1) + url;
                    }
                }

                // javascript: URLs are shown without a target so they run in the current page.
                if(url.startsWith("javascript:"))
                {
                    applet.getAppletContext().showDocument(new URL(url));
                }
                else
                {
                    applet.getAppletContext().showDocument(new URL(url), win);
                }
            }
            catch(MalformedURLException ex) {}
            catch(Throwable t)
            {
                showError(t);
            }
        }
        else if(!url.startsWith("javascript:"))
        {
            try
            {
                // java.awt.Desktop is looked up reflectively; falls back to the shell if missing
                URI uri = new URI(url);
                
                Class c = Class.forName("java.awt.Desktop");
                Object o = c.getDeclaredMethod("getDesktop").invoke(null);
                c = o.getClass();
                c.getMethod("browse",
                	new Class[] { URI.class }).invoke(o, new Object[] {uri});
            }
            catch(Throwable ex)
            {
            	// If the shell command also fails, the error shown is the original Desktop
            	// failure.
            	try
                {
                	Runtime.getRuntime().exec(new String[] {
                		"rundll32", "url.dll,FileProtocolHandler", url });
                }
                catch(Exception e)
                {
                    showError(ex);
                }
            }
        }
    }

    /**
     * The prefixes are checked in order: javascript:, base64 data:, js:, "#:" (ignored),
     * "#tab,page,sec", and finally newline-separated lines giving the URL or act: command, the
     * target, the method and the encoding.
     */
    public void go(String url)
    {
        if(url.length() == 0) return;

        String target = "";

        if(url.indexOf("javascript:") == 0)
        {
            // Script errors are caught inside the page by the wrapping try/catch. Eleven is the
            // length of "javascript:".
            openLink("javascript:try{"+url.substring(11)+"}catch(err){}", target);

            return;
        }

        // The text between "data:" and ";base64," is URL-decoded and used as the suggested file
        // name. For example, "a%20b.txt" suggests "a b.txt". The bytes after the marker are
        // base64-decoded into the chosen file.
        if(url.startsWith("data:") && url.indexOf(";base64,") > 0)
        {
            int n = url.indexOf(";base64,");
        	String p = url.substring(5, n);

            try
            {
	        	p = URLDecoder.decode(p, "UTF-8");
            }
            catch(Exception ex) {}

			JFileChooser chooser = new JFileChooser();
        	chooser.setSelectedFile(new File(p));
        	chooser.setDialogTitle(Resource.getString("Save"));
			if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
            {
	            FileOutputStream out = null;

                try
                {
					out = new FileOutputStream(
                        chooser.getSelectedFile().getPath());

                    StreamUtil.copy(new ByteArrayInputStream(
                        StreamUtil.decodeBase64(url.substring(n+8))), out);
                }
                catch(Exception ex)
                {
                    showError(ex);
                }
                finally
                {
                	if(out != null)
                    {
	                	try
    	                {
        	            	out.flush();
            	        	out.close();
                    	}
                        catch(Exception ex) {}
                    }
                }
            }

            return;
        }

        if(url.indexOf("js:") == 0)
        {
            openLink("javascript:try{"+url.substring(3)+"}catch(err){}", target);

            return;
        }

        if(url.indexOf("#:") == 0)
        {
            return;
        }
        else if(url.indexOf("#") == 0)
        {
        	// The numbers are 1-based, so "#2,3" selects tab 1 and page 2. A missing or
        	// non-numeric tab parses to 0 and becomes -1, which keeps the current document.
        	int tab = 0, pg = 0, sec = 0;

        	String[] p = url.substring(1).split(",");

            if(p.length > 0)
            {
	            tab = parseIntSafe(p[0])-1;
            }

            if(p.length > 1)
            {
	            pg = parseIntSafe(p[1])-1;
            }

            if(p.length > 2)
            {
	            sec = parseIntSafe(p[2])-1;
            }

            navTo(tab, pg, sec);

            return;
        }

        String[] p = url.split("\n");

        String encoding = "UTF-8";

        // The optional fourth line sets the encoding used to build the query string.
        if(p.length > 3) encoding = p[3];

        if(p[0].equals("act:print"))
        {
            print();
        }
        else if(p[0].equals("act:open") || p[0].equals("act:opendata"))
        {
            open();
        }
        else if(p[0].equals("act:save") || p[0].equals("act:savedata"))
        {
    		save();
        }
        else if(p[0].equals("act:reset"))
        {
    		clearItemsValue();
        }
        else
        {
        	// Type 0 opens a plain link. Types 1 (get) and 2 (post) append all items as a query.
        	// Any other method text gives type 3, which passes that text to getQuery.
        	int type = 0;

            if(p.length > 1) target = p[1];

            if(p.length > 2)
            {
	            if(p[2].equals("get"))
                {
                    type = 1;
                }
            	else if(p[2].equals("post"))
                {
                    type = 2;
                }
                else
                {
                    type = 3;
                }
            }

            // A target without a colon is treated as relative and gets hrefPrefix.
            if(p[0].indexOf(":") < 0)
            {
                p[0] = hrefPrefix + p[0];
            }

            if(type == 0)
            {
                openLink(p[0], target);
            }
            else
            {
	            if(document.validateItems())
                {
                    StringBuffer bo = new StringBuffer(p[0]);
                    // "?" is added only when the whole action string contains none, so a target
                    // with its own query receives the items directly after it.
                    if(url.indexOf("?") < 0) bo.append("?");

                    if(type == 3)
                    {
	                    bo.append(document.getQuery(p[2], encoding));
                    }
                    else
                    {
	                    bo.append(document.getItemsQuery(encoding));
                    }

                    openLink(bo.toString(), target);
                }
            }
        }
    }

    /**
     * Returns 0 for null or non-numeric input, so callers that subtract one get -1.
     */
    private int parseIntSafe(String s)
    {
        int n = 0;
        try
        {
            n = Integer.parseInt(s);
        }
        catch(Exception ex) {}

        return n;
    }

    /**
     * Draws page pg scaled to fill wx by wy. It returns a Printable result code, and a
     * PrinterException becomes NO_SUCH_PAGE.
     */
    public int print(Graphics g, int pg, int wx, int wy)
    {
        return print(g, pg, 0, 0, wx, wy);
    }

    public int print(Graphics g, int pg, int dx, int dy, int wx, int wy)
    {
        try
        {
            // Works on a translated child Graphics so the scale never leaks to the caller. For
            // example, a 595-point page drawn 297 wide scales by about 0.5.
            g = g.create(dx, dy, wx, wy);
            if(wx != document.pageWidth || wy != document.pageHeight)
                ((Graphics2D)g).scale(
                    (double)wx/(double)document.pageWidth,
                    (double)wy/(double)document.pageHeight);
            return document.print(g, null, pg);
        }
        catch(PrinterException ex) {}

        return Printable.NO_SUCH_PAGE;
    }

    public Item getItem(String name)
    {
        return document.getItem(name);
    }

    public List getItems()
    {
        return document.getItems();
    }

    /**
     * Only replaces an item that already exists: the old component is first removed from its
     * parent. An unknown name does nothing.
     */
    public void setItem(String name, Item item)
    {
        Item it = getItem(name);

        if(it != null)
        {
        	Container comp = it.getComp().getParent();

        	if(comp != null) comp.remove(it.getComp());

        	document.setItem(name, item);
        }
    }

    public String getItemValue(String name)
    {
        return document.getItemValue(name);
    }

    public void setItemValue(String name, String value)
    {
        document.setItemValue(name, value);
    }

    public Map getItemValues()
    {
        return document.getItemValues();
    }

    public void setItemValues(Map map)
    {
        document.setItemValues(map);
    }

    public void clearItemsValue()
    {
        document.clearItemsValue();
    }

    public boolean validateItems()
    {
        return document.validateItems();
    }

    public void setItemsEnable(boolean b)
    {
        document.setItemsEnable(b);
    }

    public void setItemEnable(String name, boolean b)
    {
        document.setItemEnable(name, b);
    }

    public void setItemVisible(String name, boolean b)
    {
        document.setItemVisible(name, b);
    }

    public String getXmlData() throws Exception
    {
        return document.getXmlData("UTF-8");
    }

    public String getXData() throws Exception
    {
        return getXmlData();
    }

    /**
     * The text is encoded as UTF-8 to match getXmlData.
     */
    public void setXmlData(String text)
    {
        document.readData(new ByteArrayInputStream(text.getBytes(Charset.forName("UTF-8"))));
    }

    public void setXData(String text)
    {
        setXmlData(text);
    }

    /**
     * Errors opening or reading the URL are shown in a dialog, not thrown.
     */
    public void readXmlData(String url)
    {
        try
        {
	        InputStream is = new URL(url).openStream();

            try
            {
                document.readData(is);
            }
            finally
            {
                is.close();
            }
        }
        catch(Exception ex)
        {
            showError(ex);
        }
    }

    /**
     * Shows only the exception's message, which can be null for some exceptions.
     */
    protected void showError(Throwable ex)
    {
        JOptionPane.showMessageDialog(this, ex.getMessage(),
        	UIManager.getString("OptionPane.messageDialogTitle"),
            JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Only ACTIVATED events, meaning clicks, are acted on. Hover enter and exit events are
     * ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent event)
    {
        if(event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            go(event.getURL().toString());
        }
    }

    /**
     * The state file sits in the JVM temp directory under the document's state file name. A
     * separator is added when the property lacks one.
     */
    private File getStateFile()
    {
		String dir = System.getProperty("java.io.tmpdir");
        if(!dir.endsWith("/") && !dir.endsWith("\\")) dir += "/";

        return new File(dir+document.stateFileName);
    }

    /**
     * Applies the saved view layout, then loads the saved data file when the document accepts
     * data. Missing files are skipped and every error is ignored.
     */
    public void readState()
    {
        try
        {
        	File f = getStateFile();
            if(f.exists())
            {
                InputStream is = new FileInputStream(f);
                readConfig(is);
                is.close();
            }

            if(document.xdataEnabled)
            {
            	File ff = new File(f.getPath()+".xdat");
                if(ff.exists())
                {
                	InputStream is = new FileInputStream(ff);
                	document.readData(is);
                	is.close();
                }
            }
        }
        catch(Throwable ex) {}
    }

    /**
     * Writes the layout that readConfig reads, in the same order, then saves the form data beside
     * it as ".xdat" when the document accepts data. Errors are ignored.
     */
    public void writeState()
    {
        try
        {
        	File f = getStateFile();
            DataOutputStream out = new DataOutputStream(
                new FileOutputStream(f));

            out.writeInt(viewType);

            out.writeBoolean(getView().isBarVisible());
            out.writeBoolean(getView().isNavVisible());

            // The thumbnail flag is refreshed from the live slide view so a change made there is
            // saved.
            if(slideView != null) showThumbs = slideView.isThumbsVisible();
            out.writeBoolean(showThumbs);
            out.writeBoolean(showToolbar);

            // The slide view has no zoom, so 0 is written to keep the layout fixed.
            out.writeInt(viewType == TYPE_DOC ? ((DocView)getView()).getZoom() : 0);

            // The position holds the page and the two offsets that readConfig passes to navTo.
            int[] p = getView().getPosition();
            out.writeInt(p[0]);
            out.writeInt(p[1]);
            out.writeInt(p[2]);

            if(splitPane != null) dividerLocation = splitPane.getDividerLocation();
            out.writeInt(dividerLocation);

            out.close();

            if(document.xdataEnabled)
            {
	            File ff = new File(f.getPath() + ".xdat");
                document.save(new FileOutputStream(ff), "xdat", 1, 1);
            }
        }
        catch(Throwable ex) {}
    }

    public boolean isOpenEnable()
    {
    	return openEnabled;
    }
    
    public void setOpenEnable(boolean b)
    {
    	openEnabled = b;

        updateButtonVisibility();
    }

    public boolean isSaveEnable()
    {
    	return saveEnabled;
    }

    public void setSaveEnable(boolean b)
    {
    	saveEnabled = b;

        updateButtonVisibility();
    }

    public boolean isPrintEnable()
    {
    	return printEnabled;
    }

    public void setPrintEnable(boolean b)
    {
    	printEnabled = b;

        updateButtonVisibility();
    }

    /**
     * Creates both views if needed so their toolbars and menus follow the flags even while
     * inactive. Three toolbar components from index 0, or from 1 in an applet, follow the open,
     * save and print flags. Fixed menu runs start at 12 and 4, and their fourth entry shows when
     * any of the three flags is set.
     */
    private void updateButtonVisibility()
    {
        if(slideView == null)
        {
            slideView = new SlideView(this, documents);

            syncSlideView();
        }

        if(docView == null)
        {
            docView = new DocView(this, documents);
        }

        int item, p;

        p = 0;

        if(applet != null) p++;
        slideView.toolBar.getComponent(p++).setVisible(openEnabled);
        slideView.toolBar.getComponent(p++).setVisible(saveEnabled);
        slideView.toolBar.getComponent(p++).setVisible(printEnabled);

        p = 0;

        if(applet != null) p++;
        docView.toolBar.getComponent(p++).setVisible(openEnabled);
        docView.toolBar.getComponent(p++).setVisible(saveEnabled);
        docView.toolBar.getComponent(p++).setVisible(printEnabled);

        item = 12;

        slideView.slidePanel.menu.getComponent(item++).setVisible(openEnabled);
        slideView.slidePanel.menu.getComponent(item++).setVisible(saveEnabled);
        slideView.slidePanel.menu.getComponent(item++).setVisible(printEnabled);
        slideView.slidePanel.menu.getComponent(item++).setVisible(
            openEnabled || saveEnabled || printEnabled);

        item = 4;

        docView.pagePanel.menu.getComponent(item++).setVisible(openEnabled);
        docView.pagePanel.menu.getComponent(item++).setVisible(saveEnabled);
        docView.pagePanel.menu.getComponent(item++).setVisible(printEnabled);
        docView.pagePanel.menu.getComponent(item++).setVisible(
            openEnabled || saveEnabled || printEnabled);
    }

    public String getHrefPrefix()
    {
    	return hrefPrefix;
    }

    /**
     * Adds a trailing slash, so "docs" becomes "docs/". An empty prefix stays empty.
     */
    public void setHrefPrefix(String p)
    {
	    hrefPrefix = p;

        if(hrefPrefix.length() > 0)
        {
            if(!hrefPrefix.endsWith("/"))
            {
		        hrefPrefix += "/";
            }
        }
    }
}
