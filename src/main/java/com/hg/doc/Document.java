package com.hg.doc;

/**
 * The document being designed: the top source model.
 */
public class Document extends SourceModel {

    /**
     * A document is its own top source model.
     */
    public SourceModel getSourceModel() {
        return this;
    }
}
