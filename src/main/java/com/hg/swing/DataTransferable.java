/*
 * Holds clipboard data in several flavors at once, pairing each flavor with the value at the same
 * index; lookups scan the flavors in order.
 */
package com.hg.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard contents: data[i] is the value of flavors[i].
 */
public class DataTransferable implements Transferable {
    /**
     * Stored as the caller's own arrays rather than copies, so later changes to them show through;
     * data needs at least as many entries as flavors.
     */
    private Object[] data;
    private DataFlavor[] flavors;

    public DataTransferable(Object[] data, DataFlavor[] flavors) {
        this.data = data;
        this.flavors = flavors;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return indexOf(flavor) >= 0;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        int i = indexOf(flavor);
        if (i < 0) {
            throw new UnsupportedFlavorException(flavor);
        }
        return data[i];
    }

    /**
     * Linear search by equals; with duplicate flavors the first index wins, and -1 means the
     * flavor is not offered.
     */
    private int indexOf(DataFlavor flavor) {
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(flavor)) {
                return i;
            }
        }
        return -1;
    }
}
