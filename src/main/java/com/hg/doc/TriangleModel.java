/*
 * An element model whose shape is a triangle filling its box, with the apex at the top centre and
 * the base along the bottom edge.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Polygon;
import java.util.HashMap;

public class TriangleModel extends ElementModel {

    public TriangleModel(SourceModel source) {
        super(source);
    }

    public TriangleModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    public Shape getShape(Graphics2D g) {
        // Integer division puts the apex at width / 2; for example width 11 and height 6 give the
        // points (5,0), (11,6) and (0,6).
        return new Polygon(new int[] {width / 2, width, 0}, new int[] {0, height, height}, 3);
    }
}
