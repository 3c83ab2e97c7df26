/*
 * Element model drawn as the diagonal of its frame, from the frame origin to (width, height); a 40
 * by 30 frame gives a segment of length 50.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.HashMap;

public class Line3Model extends ElementModel {

    public Line3Model(SourceModel source) {
        super(source);
    }

    public Line3Model(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    public Shape getShape(Graphics2D g) {
        // diagonal, top left to bottom right
        return new Line2D.Double(0, 0, width, height);
    }
}
