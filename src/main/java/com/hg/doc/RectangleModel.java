package com.hg.doc;

import java.util.HashMap;

/**
 * Its shape is the element's frame (ElementModel.getShape), always outlined.
 */
public class RectangleModel extends ElementModel {

    public RectangleModel(SourceModel source) {
        super(source);
    }

    /**
     * The (SourceModel, HashMap) form is the one SourceModelXml.toModel calls by reflection.
     */
    public RectangleModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
