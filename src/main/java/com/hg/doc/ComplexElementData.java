package com.hg.doc;

/**
 * The model of an element that brings a source model of its own (its source), which the
 * designer registers when the element is pasted by name.
 */
public class ComplexElementData extends ElementModel {

    public ComplexElementData(SourceModel source) {
        super(source);
        // Set after the super constructor, so this value is the one that stays.
        typeName = "complex";
    }
}
