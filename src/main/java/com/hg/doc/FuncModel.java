/*
 * A function element that adds nothing to ElementModel; the constructor's type lookup names it
 * "func".
 */
package com.hg.doc;

import java.util.HashMap;

public class FuncModel extends ElementModel {

    public FuncModel(SourceModel source) {
        super(source);
    }

    public FuncModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
