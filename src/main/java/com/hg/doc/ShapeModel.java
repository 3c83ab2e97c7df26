package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public abstract class ShapeModel extends Serializer {

    /**
     * The model painted into an image of its size (at least 1x1).
     */
    public static Image toImage(ShapeModel m) {
        ElementModel e = (ElementModel) m;
        // At least 1x1 because BufferedImage rejects zero sizes, so an empty frame still gives an
        // image; m must be an ElementModel.
        BufferedImage image = new BufferedImage(Math.max(1, e.width), Math.max(1, e.height),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        e.paint(g);
        g.dispose();
        return image;
    }
}
