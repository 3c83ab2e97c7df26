package com.hg.doc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shapes to and from SVG-style path data, and text rendered to images.
 */
public class ShapeIO {
    /**
     * Indexed by PathIterator segment type, SEG_MOVETO = 0 up to SEG_CLOSE = 4; POINTS holds the
     * point count of each.
     */
    private static final String LETTERS = "MLQCZ"; // by PathIterator segment type
    private static final int[] POINTS = { 1, 1, 2, 3, 0 };
    /**
     * ARGS[i] is how many numbers the command COMMANDS.charAt(i) takes.
     */
    private static final String COMMANDS = "MLHVQC"; // commands taking numbers
    private static final int[] ARGS = { 2, 2, 1, 1, 4, 6 };
    /**
     * Numbers may be signed, start with a point or carry an exponent ("-.5e2"); commas and spaces
     * only separate, and "10-5" splits into 10 and -5.
     */
    private static final Pattern TOKEN = Pattern.compile("[MmLlHhVvQqCcZz]|[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * Absolute commands M, L, Q, C and Z separated by spaces, e.g. "M 0 0 L 10 0 Z".
     */
    public static String toPathData(Shape shape) {
        StringBuffer out = new StringBuffer();
        double[] coords = new double[6];
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(coords);
            if (out.length() > 0)
                out.append(' ');
            out.append(LETTERS.charAt(type));
            for (int i = 0; i < POINTS[type] * 2; i++)
                out.append(' ').append(format(coords[i]));
        }
        return out.toString();
    }

    /**
     * Written at float precision without a trailing ".0": 10.0 gives "10", 0.1 gives "0.1".
     */
    private static String format(double value) {
        float f = (float) value;
        if (f == (long) f)
            return String.valueOf((long) f);
        return String.valueOf(f);
    }

    /**
     * Reads M, L, H, V, Q, C and Z, absolute (upper case) and relative (lower case); numbers
     * after a command repeat it (after M they are lines).
     */
    public static Shape parsePathData(String data) {
        GeneralPath path = new GeneralPath();
        ArrayList tokens = new ArrayList();
        Matcher m = TOKEN.matcher(data);
        while (m.find())
            tokens.add(m.group());
        // Starting as M makes numbers that come before any command a move.
        char cmd = 'M';
        double x = 0, y = 0, startX = 0, startY = 0;
        int k = 0;
        while (k < tokens.size()) {
            String token = (String) tokens.get(k);
            if (Character.isLetter(token.charAt(0))) {
                cmd = token.charAt(0);
                k++;
                // Before the first M there is no current point, and GeneralPath would throw on
                // lineTo.
                if (Character.toUpperCase(cmd) != 'M' && path.getCurrentPoint() == null)
                    break; // a command with no start point: what came before is kept
                if (cmd == 'Z' || cmd == 'z') {
                    path.closePath();
                    // After Z, a relative command starts from the start of the subpath.
                    x = startX;
                    y = startY;
                }
                continue;
            }
            double[] v = new double[6];
            int type = COMMANDS.indexOf(Character.toUpperCase(cmd));
            int count = type < 0 ? 1 : ARGS[type]; // numbers after Z are skipped one by one
            int n = 0; // the numbers before the data or the command ends
            // Counts at most count numbers, stopping at the next command letter.
            while (n < count && k + n < tokens.size() && !Character.isLetter(((String) tokens.get(k + n)).charAt(0)))
                n++;
            if (n < count)
                break; // an incomplete command: what came before is kept
            for (int i = 0; i < count; i++)
                v[i] = Double.parseDouble((String) tokens.get(k + i));
            k += count;
            boolean relative = Character.isLowerCase(cmd);
            // Relative numbers are offsets from the current point; absolute ones are offsets from
            // 0.
            double ox = relative ? x : 0, oy = relative ? y : 0;
            switch (Character.toUpperCase(cmd)) {
            case 'M':
                x = startX = ox + v[0];
                y = startY = oy + v[1];
                path.moveTo(x, y);
                // Further pairs after a move draw lines: "m 10 10 5 0" moves to 10,10, then draws
                // a line to 15,10.
                cmd = relative ? 'l' : 'L';
                break;
            case 'L':
                x = ox + v[0];
                y = oy + v[1];
                path.lineTo(x, y);
                break;
            case 'H':
                // H keeps y, and V below keeps x.
                x = ox + v[0];
                path.lineTo(x, y);
                break;
            case 'V':
                y = oy + v[0];
                path.lineTo(x, y);
                break;
            case 'Q':
                // Control points are offsets from the same start as the end point, not from each
                // other.
                x = ox + v[2];
                y = oy + v[3];
                path.quadTo(ox + v[0], oy + v[1], x, y);
                break;
            case 'C':
                x = ox + v[4];
                y = oy + v[5];
                path.curveTo(ox + v[0], oy + v[1], ox + v[2], oy + v[3], x, y);
                break;
            }
        }
        return path;
    }

    /**
     * Draws text on a new image; a null size fits the text.
     */
    public static BufferedImage renderImage(Font font, Dimension size, String text, Color fg, Color bg, boolean antialias) {
        // Measured on a 1x1 scratch image; the size is at least 1 by 1 because BufferedImage
        // rejects zero sizes.
        if (size == null) {
            Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            FontMetrics fm = g.getFontMetrics(font);
            size = new Dimension(Math.max(1, fm.stringWidth(text)), Math.max(1, fm.getHeight()));
            g.dispose();
        }
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // bg is filled first, so a transparent bg leaves the ARGB image transparent.
        g.setColor(bg);
        g.fillRect(0, 0, size.width, size.height);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(fg);
        // Putting the baseline at the ascent puts the top of the text at y 0.
        g.drawString(text, 0, g.getFontMetrics().getAscent());
        g.dispose();
        return image;
    }
}
