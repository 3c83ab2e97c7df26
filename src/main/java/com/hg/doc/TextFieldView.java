package com.hg.doc;

/**
 * The view of an input field (TextElement).
 */
public class TextFieldView extends BaseElement {

    public TextFieldView(DocContext context, TextElement model) {
        super(context, model);
    }

    /**
     * The name of the icon a table shows on a cell holding a field of this input type.
     */
    public static String iconFor(String inputType) {
        // An empty input type gets no icon, and "text" gives "textfield.text". A null type throws.
        return inputType.length() == 0 ? null : "textfield." + inputType;
    }
}
