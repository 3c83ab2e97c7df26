/*
 * Adds only two constructors, each passing straight to ElementModel.
 */
package com.hg.doc;

import java.util.HashMap;

public class LogoModel extends ElementModel {

    public LogoModel(SourceModel source) {
        super(source);
    }

    public LogoModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
