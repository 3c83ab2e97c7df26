package com.hg.doc;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Outlines the dark pixels of an image as path data: the dark runs of each row, with runs of the
 * same columns in the rows below merged into one rectangle, each a closed subpath.
 */
public class ImageTracer {

    /**
     * Returns the path data, or null when the image has no dark pixels.
     */
    public static String trace(DocContext context, BufferedImage image) {
        ArrayList rects = new ArrayList(); // int[] {x0, x1, y0, y1}
        ArrayList open = new ArrayList(); // rectangles reaching the previous row
        for (int y = 0; y < image.getHeight(); y++) {
            ArrayList next = new ArrayList();
            int x = 0;
            while (x < image.getWidth()) {
                if (!isDark(image.getRGB(x, y))) {
                    x++;
                    continue;
                }
                int start = x;
                while (x < image.getWidth() && isDark(image.getRGB(x, y)))
                    x++;
                int[] rect = null;
                // A run continues a rectangle only if it covers exactly the same columns as one in
                // the row above; otherwise a new one starts.
                for (int i = 0; i < open.size() && rect == null; i++) {
                    int[] r = (int[]) open.get(i);
                    if (r[0] == start && r[1] == x)
                        rect = r;
                }
                if (rect == null) {
                    rect = new int[] { start, x, y, y };
                    rects.add(rect);
                }
                // The lower edge is exclusive, so a run on row 3 alone gives y0 3 and y1 4.
                rect[3] = y + 1;
                next.add(rect);
            }
            // Rectangles not continued in this row are closed for good.
            open = next;
        }
        if (rects.size() == 0)
            return null;
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < rects.size(); i++) {
            int[] r = (int[]) rects.get(i);
            if (i > 0)
                out.append(' ');
            // For example, {2, 5, 3, 4} gives "M 2 3 H 5 V 4 H 2 Z".
            out.append("M ").append(r[0]).append(' ').append(r[2]).append(" H ").append(r[1]).append(" V ").append(r[3]).append(" H ").append(r[0]).append(" Z");
        }
        return out.toString();
    }

    // opaque and darker than middle grey
    private static boolean isDark(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        // Weights are per thousand: pure red gives 255 * 299 = 76245, which is dark, and pure
        // green gives 149685, which is not.
        return (argb >>> 24) >= 128 && r * 299 + g * 587 + b * 114 < 128000;
    }
}
