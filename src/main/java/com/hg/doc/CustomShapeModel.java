/*
 * A model with no added behaviour; both constructors pass their arguments straight to
 * ElementModel.
 */
package com.hg.doc;

import java.util.HashMap;

public class CustomShapeModel extends ElementModel {

    public CustomShapeModel(SourceModel source) {
        super(source);
    }

    public CustomShapeModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
