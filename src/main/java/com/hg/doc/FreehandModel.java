package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.HashMap;

public class FreehandModel extends ElementModel {

    public FreehandModel(SourceModel source) {
        super(source);
    }

    public FreehandModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }

    public Shape getShape(Graphics2D g) {
        return ShapeIO.parsePathData(getAttribute("path"));
    }
}
