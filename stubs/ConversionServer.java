/*
 * Stand-in for the conversion server named by the viewer's xdocServer parameter
 * (a renderer: not rebuilt here). It answers what JpdViewer.openXDoc and save send:
 *   /xdoc?_func=to&_format=jpd&_xformat=F   the source posted in the body
 *   /xdoc?_func=to&_format=jpd&_url=U       the source fetched from the URL or file U
 *   /xdoc?_func=to&_format=txt|htm          the source posted; its text as plain text or HTML
 * The JPD holds the source's text lines, 40 a page (a backslash written as \\), and the
 * source as 0/source.
 * Errors answer HTTP 500 with the message.
 * Run: java stubs/ConversionServer.java PORT    (listens on 127.0.0.1)
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class ConversionServer implements HttpHandler
{
    static final int LINES = 40;

    public static void main(String[] args) throws Exception
    {
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/xdoc", new ConversionServer());
        server.start();
        System.out.println("ConversionServer on http://127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange ex) throws IOException
    {
        int code = 200;
        String type = "text/plain; charset=utf-8";
        byte[] out;

        try
        {
            HashMap q = new HashMap();
            String[] p = String.valueOf(ex.getRequestURI().getRawQuery()).split("&");
            for(int i=0; i < p.length; i++)
            {
                int n = p[i].indexOf('=');
                if(n > 0) q.put(p[i].substring(0, n), URLDecoder.decode(p[i].substring(n+1), "UTF-8"));
            }

            if(!"to".equals(q.get("_func"))) throw new Exception("unknown _func: " + q.get("_func"));

            String format = String.valueOf(q.get("_format"));
            String url = (String)q.get("_url");
            String name = url != null ? url.substring(url.lastIndexOf('/')+1) : "document";

            InputStream in;
            if(url == null) in = ex.getRequestBody();
            else if(new File(url).exists()) in = new FileInputStream(url);
            else in = new URL(url).openStream();

            byte[] src = read(in);
            String text = new String(src, "UTF-8");

            if(format.equals("jpd"))
            {
                out = toJpd(name, text, src);
                type = "application/octet-stream";
            }
            else if(format.equals("txt"))
            {
                out = src;
            }
            else if(format.equals("htm") || format.equals("html"))
            {
                out = ("<html><head><meta charset=\"utf-8\"><title>" + escape(name) +
                    "</title></head><body><pre>" + escape(text) + "</pre></body></html>\n").getBytes("UTF-8");
                type = "text/html; charset=utf-8";
            }
            else
            {
                throw new Exception("unsupported _format: " + format);
            }
        }
        catch(Exception e)
        {
            code = 500;
            out = e.toString().getBytes("UTF-8");
        }

        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);

        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    static byte[] toJpd(String name, String text, byte[] src) throws IOException
    {
        String[] lines = text.split("\r?\n");
        int pages = Math.max(1, (lines.length + LINES - 1) / LINES);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bo);

        Properties info = new Properties();
        info.setProperty("name", name);
        info.setProperty("pageWidth", "595");
        info.setProperty("pageHeight", "842");
        info.setProperty("pageCount", "" + pages);
        info.setProperty("stateFileName", "");
        info.setProperty("xdata", "false");
        info.setProperty("saveAction", "");
        zip.putNextEntry(new ZipEntry("com/hg/jpd/0/info"));
        info.store(zip, null);

        for(int k=0; k < pages; k++)
        {
            StringBuffer sb = new StringBuffer();
            for(int i = k*LINES; i < lines.length && i < (k+1)*LINES; i++)
            {
                if(lines[i].trim().length() > 0)
                {
                    sb.append("text 50 " + (60 + (i % LINES) * 18) + " 12 #000000 " + lines[i].replace("\\", "\\\\") + "\n");
                }
            }
            zip.putNextEntry(new ZipEntry("com/hg/jpd/0/page" + k));
            zip.write(sb.toString().getBytes("UTF-8"));
        }

        zip.putNextEntry(new ZipEntry("com/hg/jpd/0/source"));
        zip.write(src);
        zip.close();

        return bo.toByteArray();
    }

    static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while((n = in.read(b)) > 0) bo.write(b, 0, n);
        in.close();
        return bo.toByteArray();
    }

    static String escape(String s)
    {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
}
