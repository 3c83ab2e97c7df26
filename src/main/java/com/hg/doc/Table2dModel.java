package com.hg.doc;

import java.util.HashMap;

public class Table2dModel extends ElementModel {

    public Table2dModel(SourceModel source) {
        super(source);
    }

    /**
     * SourceModelXml.toModel calls this (SourceModel, HashMap) constructor by reflection.
     */
    public Table2dModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
