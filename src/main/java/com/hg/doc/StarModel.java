/*
 * Element model drawn as a star inscribed in its frame, pointing up. getShape walks ten corners
 * around the centre and closes the path.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.HashMap;

public class StarModel extends ElementModel {

    public StarModel(SourceModel source) {
        super(source);
    }

    public StarModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    public Shape getShape(Graphics2D g) {
        // five points: outer and inner corners by turns
        GeneralPath p = new GeneralPath();
        for (int i = 0; i < 10; i++) {
            // Radii are fractions of the frame size: 0.5 reaches the frame edge, and 0.2 places
            // the inner corners.
            double r = i % 2 == 0 ? 0.5 : 0.2;
            // Each step turns 36 degrees, starting straight up; i = 0 gives (width/2, 0), the top
            // point.
            double a = Math.PI * i / 5 - Math.PI / 2;
            float x = (float) (width * (0.5 + r * Math.cos(a)));
            float y = (float) (height * (0.5 + r * Math.sin(a)));
            if (i == 0) {
                p.moveTo(x, y);
            } else {
                p.lineTo(x, y);
            }
        }
        p.closePath();
        return p;
    }
}
