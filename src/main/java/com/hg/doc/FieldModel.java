/*
 * A field element with two extra text attributes, expandGroup and expandField, held as public
 * fields.
 */
package com.hg.doc;

import java.util.HashMap;

public class FieldModel extends ElementModel {
    public String expandGroup = "", expandField = "";

    public FieldModel(SourceModel source) {
        super(source);
    }

    public FieldModel(SourceModel source, HashMap atts) {
        super(source);
        setAttributes(atts);
    }
}
