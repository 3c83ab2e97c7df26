/*
 * Element model drawn as a line down its frame; getShape divides by 2.0 so an odd width stays
 * centred, e.g. width 21, height 50 gives (10.5,0) to (10.5,50).
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.HashMap;

public class Line2Model extends ElementModel {

    public Line2Model(SourceModel source) {
        super(source);
    }

    public Line2Model(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    public Shape getShape(Graphics2D g) {
        // vertical, through the middle
        return new Line2D.Double(width / 2.0, 0, width / 2.0, height);
    }
}
