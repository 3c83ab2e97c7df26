/*
 * Stand-in for the browser's applet host (no browser runs applets on Java 17).
 * It gives com.hg.jpd.JpdApplet its parameters from the command line (name=value),
 * the current directory as document base, and an AppletContext whose showDocument
 * prints the URL to stdout; it shows the applet in a frame and calls init() and start().
 * Run: java -cp target/classes stubs/AppletHost.java xdocServer=http://127.0.0.1:PORT
 *          readFormat=txt,xdoc writeFormat=txt,htm,jpd
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings({"removal", "unchecked"})
public class AppletHost implements AppletStub, AppletContext
{
    private HashMap params = new HashMap();
    private HashMap streams = new HashMap();
    private URL base;
    private Applet applet;

    public static void main(String[] args) throws Exception
    {
        final AppletHost host = new AppletHost();
        host.base = new File(System.getProperty("user.dir")).toURI().toURL();

        for(int i=0; i < args.length; i++)
        {
            int n = args[i].indexOf('=');
            host.params.put(args[i].substring(0, n), args[i].substring(n+1));
        }

        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                host.show();
            }
        });
    }

    private void show()
    {
        applet = new com.hg.jpd.JpdApplet();
        applet.setStub(this);

        JFrame frame = new JFrame("JpdApplet - " + base);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(800, 600);

        applet.init();
        applet.start();
        frame.setVisible(true);
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return (String)params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    // Any name gives null here, unlike a browser host, which returns the page's applet of that
    // name.
    public Applet getApplet(String name) { return null; }
    public Enumeration getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
    // The URL is only printed, where a browser host would load it in a window.
    public void showDocument(URL url) { System.out.println("showDocument " + url); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) { streams.put(key, stream); }
    public InputStream getStream(String key) { return (InputStream)streams.get(key); }
    public Iterator getStreamKeys() { return streams.keySet().iterator(); }
}
