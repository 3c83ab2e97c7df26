/*
 * Element model drawn as a line across its frame; getShape divides by 2.0 so an odd height stays
 * centred, e.g. width 100, height 21 gives (0,10.5) to (100,10.5).
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.HashMap;

public class Line1Model extends ElementModel {

    public Line1Model(SourceModel source) {
        super(source);
    }

    public Line1Model(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    public Shape getShape(Graphics2D g) {
        // horizontal, through the middle
        return new Line2D.Double(0, height / 2.0, width, height / 2.0);
    }
}
