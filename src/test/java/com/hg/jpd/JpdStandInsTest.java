/*
 * Runs the viewer against a separate conversion server process and a proxy-backed applet host,
 * then checks opening, saving, link following, format choice and error reporting. One server is
 * started for the whole class on a free port, and its stdout is kept so a test can read the
 * request lines it logs. Modal dialogs block the test thread, so each test arms answer() before
 * the call that opens one. The timer, running on the event thread, fills in or closes the dialog
 * and leaves its title and message in static fields for the test to assert on.
 */
package com.hg.jpd;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Applet mode through the conversion server stand-in, and print(printerName) */
public class JpdStandInsTest
{
    /**
     * A fresh folder for each test, deleted afterwards, holds the source text and every saved
     * file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static Process server;
    static String serverUrl;
    /**
     * Reads the server's stdout, which gets one line per request, so a test can drain it and
     * inspect the last request sent.
     */
    static BufferedReader serverLog;

    /**
     * Holds each two-argument showDocument call as "url target"; JUnit makes a new instance for
     * each test, so the list starts empty every time.
     */
    ArrayList shown = new ArrayList();
    /**
     * Written by the dialog timer on the event thread and read by tests here and in JpdViewsTest;
     * tests reset them to null before a check that needs a fresh value.
     */
    static String message, title;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Binding port 0 lets the OS pick a free port; it is closed at once so the server can bind
        // the same number.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        // Uses the source-file launcher of the running JDK, so the relative stubs path requires
        // the tests to run from the project root; the server's stderr is discarded.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/ConversionServer.java", "" + port)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        serverLog = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its start line, which comes after server.start(), so no
        // test connects before the server is listening.
        serverLog.readLine();
        serverUrl = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer()
    {
        server.destroy();
    }

    JpdViewer applet() throws Exception
    {
        final HashMap params = new HashMap();
        params.put("xdocServer", serverUrl);
        params.put("readFormat", "txt,xdoc");
        params.put("writeFormat", "txt,htm,jpd");

        // One proxy is both stub and context: getAppletContext returns the proxy itself, so
        // context calls land in invoke too. Methods not matched give null, except isActive, which
        // gives true.
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { AppletStub.class, AppletContext.class }, new InvocationHandler()
        {
            public Object invoke(Object p, Method m, Object[] a) throws Exception
            {
                String n = m.getName();
                if(n.equals("getParameter")) return params.get(a[0]);
                if(n.equals("getAppletContext")) return p;
                if(n.equals("getDocumentBase")) return new URL("http://127.0.0.1/docs/index.html");
                if(n.equals("showDocument")) shown.add(a[0] + " " + a[1]);
                return n.equals("isActive") ? Boolean.TRUE : null;
            }
        });

        JpdApplet applet = new JpdApplet();
        applet.setStub((AppletStub)host);
        applet.init();

        // Expects the viewer to be the first component that the applet's init put in its content
        // pane.
        return (JpdViewer)applet.getContentPane().getComponent(0);
    }

    /**
     * answers the next modal dialog: a file chooser takes file (and the filter of ext);
     * any other dialog is closed, keeping its title and a message's text
     */
    static Timer answer(final File file, final String ext)
    {
        // Polls every 200 ms on the event thread; it must be started before the blocking call,
        // because a modal dialog does not return until it is closed.
        final Timer t = new Timer(200, null);
        t.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Window[] w = Window.getWindows();
                for(int i=0; i < w.length; i++)
                {
                    if(!(w[i] instanceof JDialog) || !w[i].isShowing()) continue;

                    title = ((JDialog)w[i]).getTitle();
                    Component c = ((JDialog)w[i]).getContentPane().getComponent(0);
                    if(c instanceof JFileChooser && file != null)
                    {
                        JFileChooser fc = (JFileChooser)c;
                        FileFilter[] f = fc.getChoosableFileFilters();
                        for(int j=0; j < f.length; j++)
                        {
                            // Picks the filter whose first extension equals ext; when ext is null
                            // none matches, so the chooser keeps its default filter.
                            if(f[j] instanceof ExtensionFilter &&
                                ((ExtensionFilter)f[j]).getExtensions()[0].equals(ext)) fc.setFileFilter(f[j]);
                        }
                        fc.setSelectedFile(file);
                        fc.approveSelection();
                    }
                    else
                    {
                        // A file chooser with no file given also lands here and is closed without
                        // a selection.
                        if(c instanceof JOptionPane) message = String.valueOf(((JOptionPane)c).getMessage());
                        w[i].dispose();
                    }
                    // Stopping after the first dialog means one answer() call handles one dialog;
                    // the returned timer lets a caller stop it when no dialog appears.
                    t.stop();
                }
            }
        });
        t.start();
        return t;
    }

    File textFile() throws Exception
    {
        File f = tmp.newFile("a.txt");
        FileOutputStream out = new FileOutputStream(f);
        // Fifty lines, so at 40 lines a page the converted document has ceil(50/40) = 2 pages.
        for(int i=1; i <= 50; i++) out.write(("line " + i + "\n").getBytes());
        out.close();
        return f;
    }

    @Test
    public void appletOpensAndSavesThroughServer() throws Exception
    {
        JpdViewer viewer = applet();
        File src = textFile();

        viewer.openXDoc(serverUrl, src.getPath());
        assertEquals(2, viewer.getPageCount());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        viewer.save(bo, "txt");
        assertTrue(bo.toString().startsWith("line 1\n") && bo.toString().contains("line 40\n\nline 41\n"));

        File out = new File(tmp.getRoot(), "out.txt");
        answer(out, null);
        viewer.save();
        // Saving through the dialog to a .txt file must give back the source bytes unchanged.
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(out.toPath()));

        viewer.go("page.html");
        assertEquals("http://127.0.0.1/docs/page.html _blank", shown.get(0));
    }

    @Test
    public void printToMissingPrinterShowsError() throws Exception
    {
        JpdViewer viewer = new JpdViewer();
        answer(null, null);
        // No such print service exists, so the viewer shows an error message naming the printer;
        // the timer captures that message and closes the dialog.
        viewer.print("NoSuchPrinter");
        assertEquals("打印服务NoSuchPrinter不存在", message);
    }

    @Test(timeout = 60000) // a failed save waits on its error dialog
    public void formatChoiceAndServerErrors() throws Exception
    {
        JpdViewer viewer = applet();
        File src = textFile();
        // The same file is given here as a file: URI rather than a path.
        viewer.openXDoc(serverUrl, src.toURI().toString());
        assertEquals(2, viewer.getPageCount());

        // no extension (in a folder whose name has a dot): the chosen filter's; the default filter
        // is the first write format
        File dir = tmp.newFolder("v1.0");
        // The dot in the folder name v1.0 checks that the extension comes from the chosen filter,
        // so b becomes b.htm.
        answer(new File(dir, "b"), "htm");
        viewer.save();
        assertTrue(new File(dir, "b.htm").exists());
        // With no filter chosen, the default txt applies, so c becomes c.txt.
        answer(new File(dir, "c"), null);
        viewer.save();
        assertTrue(new File(dir, "c.txt").exists());
        // a file with no extension there is sent as xdoc (the server logs each request)
        File e = new File(dir, "e");
        Files.copy(src.toPath(), e.toPath());
        viewer.openXDoc(serverUrl, e.getPath());
        String request = null;
        while(serverLog.ready()) request = serverLog.readLine();
        assertTrue(request, request.contains("_xformat=xdoc "));

        answer(null, null);
        // Nothing listens on port 1, so the server's fetch fails and it answers 500, which the
        // viewer shows in an error dialog.
        viewer.openXDoc(serverUrl, "http://127.0.0.1:1/none.txt");
        assertTrue(message, message.contains("500"));

        // jpd is saved and opened here, not through the server
        File jpd = new File(tmp.getRoot(), "d.jpd");
        answer(jpd, null);
        viewer.save();
        // Cleared so that the 500 message from above cannot satisfy assertNull.
        message = null;
        Timer t = answer(null, null);
        // The server address is unreachable, yet the file opens with no error dialog, so the jpd
        // is read locally; the timer is stopped because no dialog is expected.
        viewer.openXDoc("http://127.0.0.1:1", jpd.getPath());
        t.stop();
        assertNull(message);
        assertEquals(2, viewer.getPageCount());
    }
}
