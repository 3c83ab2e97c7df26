/*
 * Turns an image into the base64 text of its PNG encoding.
 */
package com.hg.doc;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class GraphicsCodec {

    /**
     * The image as base64 PNG.
     */
    public static String encode(Image image) {
        BufferedImage b;
        if (image instanceof BufferedImage) {
            b = (BufferedImage) image;
        } else {
            // Other images are drawn onto a new ARGB buffer; a size that is not yet known, which
            // getWidth/getHeight(null) report as -1, becomes 1 so the buffer can still be created.
            b = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)),
                    BufferedImage.TYPE_INT_ARGB);
            b.getGraphics().drawImage(image, 0, 0, null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(b, "png", out);
        } catch (IOException e) {
            // ImageIO errors are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
