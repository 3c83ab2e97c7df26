package com.hg.doc;

import java.util.ArrayList;

/**
 * A layer of an element: the views of the layer's elements.
 */
public class LayerView {
    public ArrayList elements = new ArrayList();

    /**
     * One view per child of the layer, in the layer's order; every child must be a ShapeModel.
     */
    public LayerView(DocContext context, Layer model) {
        for (int i = 0; i < model.children.size(); i++) {
            elements.add(BaseElement.create(context, (ShapeModel) model.children.get(i)));
        }
    }
}
