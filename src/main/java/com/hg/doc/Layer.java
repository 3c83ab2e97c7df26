package com.hg.doc;

import java.util.HashMap;

/**
 * A layer: its children are its elements.
 */
public class Layer extends ElementModel {

    public Layer(SourceModel source) {
        super(source);
    }

    /**
     * SourceModelXml.toModel builds every model through this (SourceModel, HashMap) constructor,
     * by reflection.
     */
    public Layer(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
