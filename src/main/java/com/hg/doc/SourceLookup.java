package com.hg.doc;

import java.util.ArrayList;

/**
 * Finds an element of a source model by its "name" attribute.
 */
public class SourceLookup {

    /** The first element, layer or child named so, or null. */
    public static ShapeModel lookup(SourceModel source, String name) {
        // Elements are searched before layers, each depth first, so the first match in that order
        // is returned.
        ShapeModel m = find(source.elements, name);
        return m != null ? m : find(source.layers, name);
    }

    private static ShapeModel find(ArrayList models, String name) {
        for (int i = 0; i < models.size(); i++) {
            ElementModel m = (ElementModel) models.get(i);
            ShapeModel found = m.getAttribute("name").equals(name) ? m : find(m.children, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
