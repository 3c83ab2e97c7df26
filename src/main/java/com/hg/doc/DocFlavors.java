package com.hg.doc;

import java.awt.datatransfer.DataFlavor;

/**
 * The clipboard flavors of the designer. ParamTreePanel compares them by reference, so every
 * transferable uses these objects.
 */
public class DocFlavors {
    /** A SourceModel as its Source XML (a String). */
    public static final DataFlavor sourceModelFlavor = new DataFlavor(
            "application/x-hg-source-model; class=java.lang.String", "Source model");
    /** Names of elements of the document (a String[]). */
    public static final DataFlavor nameListFlavor = new DataFlavor(String[].class, "Name list");
}
