package com.hg.doc;

/**
 * The view of a ComplexElementData.
 */
public class ComplexElement extends BaseElement {

    /**
     * Behaves exactly as a plain BaseElement.
     */
    public ComplexElement(DocContext context, ComplexElementData data) {
        super(context, data);
    }
}
