/*
 * A model with no behaviour of its own; both constructors defer to ElementModel.
 */
package com.hg.doc;

import java.util.HashMap;

public class CheckboxModel extends ElementModel {

    public CheckboxModel(SourceModel source) {
        super(source);
    }

    public CheckboxModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
