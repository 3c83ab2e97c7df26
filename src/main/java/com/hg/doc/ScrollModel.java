/*
 * Adds only its two constructors, each passing straight to ElementModel.
 */
package com.hg.doc;

import java.util.HashMap;

public class ScrollModel extends ElementModel {

    public ScrollModel(SourceModel source) {
        super(source);
    }

    public ScrollModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
