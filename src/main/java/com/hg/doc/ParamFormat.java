package com.hg.doc;

import java.util.ArrayList;

/**
 * Text for the params of a document.
 */
public class ParamFormat {

    /** One line for the named param of the context's document: "name: type = value". */
    public static String describe(DocContext context, String name) {
        // The first param with that name wins, e.g. "count: int = 5"; with no match the name alone
        // is returned.
        ArrayList params = context.getDocument().getSourceModel().params;
        for (int i = 0; i < params.size(); i++) {
            InnerParam p = (InnerParam) params.get(i);
            if (p.name.equals(name)) {
                return p.name + ": " + p.type + " = " + p.value;
            }
        }
        return name;
    }
}
