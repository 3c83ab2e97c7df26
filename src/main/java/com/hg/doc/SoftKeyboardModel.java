/*
 * Holds only two constructors, both handing their arguments to ElementModel.
 */
package com.hg.doc;

import java.util.HashMap;

public class SoftKeyboardModel extends ElementModel {

    public SoftKeyboardModel(SourceModel source) {
        super(source);
    }

    public SoftKeyboardModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
