/*
 * Wraps one content model in a table cell. The cell keeps its grid state (merge target, selection,
 * expand settings, rotation, id), while getAttribute and setAttribute send each key for which
 * field returns null on to the content. setContent points the content's owner back at the cell.
 * prepare, which paint and setFrame call, pins the content at 0,0 with the cell's current size
 * before it is used.
 */
package com.hg.doc;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * A table cell: its own fields place it in the grid; every other attribute belongs to its content.
 */
public class Cell extends ElementModel {
    /**
     * The counter is static and shared by every Cell, so the first cell created gets "c1", the
     * next "c2", and so on.
     */
    private static int counter;
    public Cell mergedInto;
    public boolean selected;
    public String expandField = "", expandGroup = "";
    public int expandDirection;
    public int rotation;
    public String id = nextId();
    private ElementModel content;

    public Cell(SourceModel source) {
        super(source);
        setContent(new TextModel(source));
    }

    public Cell(ElementModel content) {
        super(content.source);
        setContent(content);
    }

    /**
     * The content is a TextModel holding all of atts.
     */
    public Cell(SourceModel source, HashMap atts) {
        super(source);
        setContent(new TextModel(source, atts));
        // The content is built from atts first, so a key that routes to the content is already
        // there when the cell applies atts.
        setAttributes(atts);
    }

    static String nextId() {
        return "c" + (++counter);
    }

    public ElementModel getContent() {
        return content;
    }

    /**
     * A Cell passed in gives its content and expand settings.
     */
    public void setContent(ElementModel m) {
        // A Cell passed in is unwrapped to its content, taking over its expand settings. Because
        // content is only set here, a cell's content is never itself a Cell.
        if (m instanceof Cell) {
            Cell c = (Cell) m;
            expandField = c.expandField;
            expandGroup = c.expandGroup;
            expandDirection = c.expandDirection;
            m = c.content;
        }
        content = m;
        m.owner = this;
        invalidate();
    }

    public String getAttribute(String key) {
        return field(key) == null ? content.getAttribute(key) : super.getAttribute(key);
    }

    public void setAttribute(String key, String value) {
        if (field(key) == null) {
            content.setAttribute(key, value);
        } else {
            super.setAttribute(key, value);
        }
    }

    public void invalidate() {
        super.invalidate();
        // This guard is needed because content is null until setContent has assigned it.
        if (content != null) {
            content.invalidate();
        }
    }

    /**
     * Takes the rectangle's width and height as they are, with no unit conversion. left, top and
     * the content's size stay unchanged until setFrame or prepare runs.
     */
    public void fitTo(Rectangle pixels) {
        width = pixels.width;
        height = pixels.height;
    }

    /**
     * The content takes the cell's size.
     */
    public void prepare() {
        content.left = 0;
        content.top = 0;
        content.width = width;
        content.height = height;
    }

    public void paint(Graphics2D g) {
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }
        // Re-running prepare on every paint keeps the content matched to the cell's size, even if
        // the size changed since the last frame.
        prepare();
        content.paint(g);
        paintBorder(g);
    }

    public void setFrame(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
        prepare();
    }
}
