/*
 * An element model with no behaviour of its own; both constructors only pass their arguments on to
 * ElementModel.
 */
package com.hg.doc;

import java.util.HashMap;

public class TextModel extends ElementModel {

    public TextModel(SourceModel source) {
        super(source);
    }

    public TextModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
