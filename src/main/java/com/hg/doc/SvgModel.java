package com.hg.doc;

import java.awt.Graphics2D;
import java.util.HashMap;

import org.dom4j.DocumentHelper;

/**
 * xml holds an element in the Source XML form (XmlExporter); the element it describes is drawn
 * in this frame.
 */
public class SvgModel extends ElementModel {
    public String xml = "";

    public SvgModel(SourceModel source) {
        super(source);
    }

    /**
     * setAttributes runs after the field initializers, so a value for xml is not reset to empty.
     */
    public SvgModel(SourceModel source, HashMap atts) {
        super(source);
        setAttributes(atts);
    }

    /**
     * xml is parsed on every paint; XML that cannot be parsed or read falls back to the default
     * painting.
     */
    public void paint(Graphics2D g) {
        ElementModel m;
        try {
            m = SourceModelXml.toModel(source, DocumentHelper.parseText(xml).getRootElement());
        } catch (Exception e) {
            super.paint(g);
            return;
        }
        // The described element takes this frame's size and is drawn at g's origin.
        m.width = width;
        m.height = height;
        m.paint(g);
    }
}
