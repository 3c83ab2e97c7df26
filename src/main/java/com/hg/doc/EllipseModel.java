/*
 * An ellipse element: the oval inscribed in its frame replaces the rectangle as the shape that
 * ElementModel.paint fills and outlines.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.HashMap;

public class EllipseModel extends ElementModel {

    public EllipseModel(SourceModel source) {
        super(source);
    }

    public EllipseModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    public Shape getShape(Graphics2D g) {
        return new Ellipse2D.Double(0, 0, width, height);
    }
}
