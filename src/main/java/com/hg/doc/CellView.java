package com.hg.doc;

/**
 * The view of one table cell, as TableGrid.findCell hands it out.
 */
public class CellView extends BaseElement {

    /**
     * Adds nothing to BaseElement. The type alone marks a cell's view.
     */
    public CellView(DocContext context, Cell cell) {
        super(context, cell);
    }
}
