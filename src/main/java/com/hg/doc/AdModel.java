/*
 * A model with no behaviour of its own; both constructors hand their arguments to ElementModel.
 */
package com.hg.doc;

import java.util.HashMap;

public class AdModel extends ElementModel {

    public AdModel(SourceModel source) {
        super(source);
    }

    public AdModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
