/*
 * A dropdown element that adds nothing to ElementModel; the constructor's type lookup names it
 * "dropdown".
 */
package com.hg.doc;

import java.util.HashMap;

public class DropdownModel extends ElementModel {

    public DropdownModel(SourceModel source) {
        super(source);
    }

    public DropdownModel(SourceModel source, HashMap atts) {
        super(source, atts);
    }
}
