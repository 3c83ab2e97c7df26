/*
 * Encodes the "text" attribute with zxing's MultiFormatWriter and paints the resulting bit matrix
 * over the element's area: the area is filled with the background (white by default), then each
 * set module becomes one black rectangle. Any exception while encoding falls back to
 * ElementModel's own painting. The border is painted last, on top of the modules.
 */
package com.hg.doc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * The text as a barcode of the "type" attribute: "QRCode" or "Code128" (zxing). Text that cannot
 * be encoded is drawn as text.
 */
public class BarcodeModel extends ElementModel {

    public BarcodeModel(SourceModel source) {
        super(source);
    }

    public BarcodeModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    public void paint(Graphics2D g) {
        BitMatrix bits;
        try {
            // Any "type" other than exactly "QRCode" selects CODE_128. The 0, 0 size lets zxing
            // choose the matrix size, and the loop below stretches that matrix to the element.
            bits = new MultiFormatWriter().encode(getAttribute("text"),
                    getAttribute("type").equals("QRCode") ? BarcodeFormat.QR_CODE
                    : BarcodeFormat.CODE_128, 0, 0);
        } catch (Exception e) {
            super.paint(g);
            return;
        }
        g.setColor(background == null ? Color.WHITE : background);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        // The scale factors for each axis are kept apart, so a non-square element stretches the
        // modules. For example, a width of 100 over a 25-module matrix gives 4 units per module.
        double sx = (double) width / bits.getWidth();
        double sy = (double) height / bits.getHeight();
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) {
                if (bits.get(x, y)) {
                    // Double rectangles keep fractional scales from leaving gaps or drift between
                    // neighbouring modules.
                    g.fill(new Rectangle2D.Double(x * sx, y * sy, sx, sy));
                }
            }
        }
        paintBorder(g);
    }
}
