package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

public class FreehandModel extends ElementModel {

    public FreehandModel(SourceModel source) {
        super(source);
    }

    public FreehandModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    /**
     * A path drawn larger than the element, as in the path editor, is scaled down into its frame.
     */
    public Shape getShape(Graphics2D g) {
        Shape shape = ShapeIO.parsePathData(getAttribute("path"));
        Rectangle2D b = shape.getBounds2D();
        // This only shrinks and keeps the aspect ratio; a path 200 wide in a 100 by 100 frame is
        // halved.
        if (b.getMaxX() > width || b.getMaxY() > height) {
            double k = Math.min(width / b.getMaxX(), height / b.getMaxY());
            shape = AffineTransform.getScaleInstance(k, k).createTransformedShape(shape);
        }
        return shape;
    }
}
