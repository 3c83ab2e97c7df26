package com.hg.doc;

import java.awt.Toolkit;

public class ClipboardUtil {

    /**
     * Puts the element on the system clipboard as an ElementTransferable.
     */
    public static void copy(ElementModel m) {
        // No owner is passed, so no notice comes when another program replaces the contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ElementTransferable(m), null);
    }
}
