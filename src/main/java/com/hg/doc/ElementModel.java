/*
 * Keeps one element's attributes and draws it. A key names either a public value field of the
 * concrete class, as chosen by field(), or an entry of the attributes map, and getAttribute and
 * setAttribute convert between text and that field's type. The constructor sets typeName from the
 * class, and paint draws the background, getShape's fill and outline, the text, the children at
 * their left/top offsets, then the border; subclasses change the outline by overriding getShape.
 */
package com.hg.doc;

import com.hg.util.Colors;
import com.hg.util.Convert;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An element of a document. Its public value fields (String, int, double, boolean, Color) are
 * attributes too; every other attribute is kept as text.
 */
public class ElementModel extends ShapeModel {

    /** XML element names and the model classes they stand for. */
    static final String[] TYPE_NAMES = {"element", "text", "triangle", "freehand", "rectangle",
        "ellipse", "star", "line3", "field", "logo", "checkbox", "line2", "line1", "table",
        "ornament", "func", "softkeyboard", "customshape", "svg", "ad", "textfield", "cell",
        "barcode", "table2d", "dropdown", "scroll", "layer"};
    static final Class[] TYPES = {ElementModel.class, TextModel.class, TriangleModel.class,
        FreehandModel.class, RectangleModel.class, EllipseModel.class, StarModel.class,
        Line3Model.class, FieldModel.class, LogoModel.class, CheckboxModel.class,
        Line2Model.class, Line1Model.class, TableData.class, OrnamentModel.class,
        FuncModel.class, SoftKeyboardModel.class, CustomShapeModel.class, SvgModel.class,
        AdModel.class, TextElement.class, Cell.class, BarcodeModel.class, Table2dModel.class,
        DropdownModel.class, ScrollModel.class, Layer.class};
    /** Types whose outline is drawn without a "weight" attribute. */
    private static final String OUTLINED = " triangle freehand rectangle ellipse star line1 line2 line3 ";

    public String typeName = "element";
    public SourceModel source;
    public ElementModel owner;
    public ArrayList children = new ArrayList();
    /**
     * left and top place the element in its owner's frame, since paint translates each child by
     * them.
     */
    public int left, top, width, height, row, column, rowSpan = 1, colSpan = 1;
    public Color background;
    public String borderFlags = "0000";
    public double borderWidth;
    public int padding;
    public String sizeMode = "";
    /**
     * Cleared by invalidate, which clear and setText call.
     */
    public Object cachedView;
    /** Attributes without a field of their own. */
    protected HashMap attributes = new HashMap();

    public ElementModel(SourceModel source) {
        this.source = source;
        // Exact class match: a class missing from TYPES, even a subclass of a listed one, keeps
        // "element".
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == getClass()) {
                typeName = TYPE_NAMES[i];
            }
        }
    }

    public ElementModel(SourceModel source, HashMap atts) {
        this(source);
        setAttributes(atts);
    }

    /**
     * The field behind an attribute, or null when the attribute is kept as text.
     */
    Field field(String key) {
        try {
            Field f = getClass().getField(key);
            Class t = f.getType();
            // Static fields, the keys typeName and selected, and fields of other types such as
            // children or owner are excluded, so those keys go to the attributes map instead.
            if (!Modifier.isStatic(f.getModifiers()) && !key.equals("typeName")
                    && !key.equals("selected") && (t == String.class || t == int.class
                    || t == double.class || t == boolean.class || t == Color.class)) {
                return f;
            }
        } catch (NoSuchFieldException e) {
        }
        return null;
    }

    public HashMap getAttributes() {
        // Field values are written over the copied text map, so a field wins over a text entry of
        // the same key.
        HashMap map = new HashMap(attributes);
        Field[] fields = getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field(fields[i].getName()) != null) {
                map.put(fields[i].getName(), valueOf(fields[i]));
            }
        }
        return map;
    }

    private String valueOf(Field f) {
        try {
            Object v = f.get(this);
            // A Color is written by Colors.format and null as an empty string; an int width of 40
            // becomes "40".
            return v instanceof Color ? Colors.format((Color) v) : v == null ? "" : String.valueOf(v);
        } catch (IllegalAccessException e) {
            return "";
        }
    }

    public void setAttributes(HashMap atts) {
        Iterator it = atts.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            // String.valueOf turns a null value into the text "null".
            setAttribute((String) e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public String getAttribute(String key) {
        Field f = field(key);
        Object v = f == null ? attributes.get(key) : valueOf(f);
        return v == null ? "" : v.toString();
    }

    public void setAttribute(String key, String value) {
        Field f = field(key);
        if (f == null) {
            attributes.put(key, value);
            return;
        }
        try {
            Class t = f.getType();
            if (t == int.class) {
                f.setInt(this, Convert.toInt(value, 0));
            } else if (t == double.class) {
                try {
                    f.setDouble(this, Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    f.setDouble(this, 0); // as an int that is no number
                }
            } else if (t == boolean.class) {
                // Only exactly "true" sets the flag; "TRUE" or "1" give false.
                f.setBoolean(this, value.equals("true"));
            } else if (t == Color.class) {
                f.set(this, Colors.parse(value));
            } else {
                f.set(this, value);
            }
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * A Cell passes the text on to its content.
     */
    public static void setText(ElementModel m, String text) {
        m.setAttribute("text", text);
        m.invalidate();
    }

    public String toString() {
        return getAttribute("text");
    }

    /**
     * The outline in model units, in the frame 0,0,width,height.
     */
    public Shape getShape(Graphics2D g) {
        return new Rectangle(0, 0, width, height);
    }

    public Shape applyClip(Graphics2D g) {
        // clipRect intersects with the current clip, so nesting only narrows it; the old clip is
        // returned for restoreClip.
        Shape old = g.getClip();
        g.clipRect(0, 0, width, height);
        return old;
    }

    public void restoreClip(Graphics2D g, Shape old) {
        g.setClip(old);
    }

    public void invalidate() {
        cachedView = null;
    }

    public void clear() {
        // Other attributes and fields stay as they are.
        setAttribute("text", "");
        children.clear();
        invalidate();
    }

    /**
     * Background, shape (fillColor, color, weight), text (align, font, color), children, border.
     */
    public void paint(Graphics2D g) {
        // Fills the whole frame, even where the shape, such as an ellipse, leaves the corners
        // open.
        if (background != null) {
            g.setColor(background);
            g.fillRect(0, 0, width, height);
        }
        Shape shape = getShape(g);
        Color fill = Colors.parse(getAttribute("fillColor"));
        if (fill != null) {
            g.setColor(fill);
            g.fill(shape);
        }
        String weight = getAttribute("weight");
        Color color = Colors.parse(getAttribute("color"));
        // The spaces around typeName stop a partial name such as "line" from matching "line1";
        // without a color the outline is black, and weight goes through Convert.toInt with 1 as
        // its second argument.
        if (weight.length() > 0 || OUTLINED.indexOf(" " + typeName + " ") >= 0) {
            g.setColor(color == null ? Color.BLACK : color);
            g.setStroke(new BasicStroke(Convert.toInt(weight, 1)));
            g.draw(shape);
        }
        drawText(g, getAttribute("text"));
        for (int i = 0; i < children.size(); i++) {
            ElementModel child = (ElementModel) children.get(i);
            // Each child paints on its own translated copy, so its offset and any color or stroke
            // it sets stay out of the parent's drawing and out of later children.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(child.left, child.top);
            child.paint(g2);
            g2.dispose();
        }
        paintBorder(g);
    }

    /**
     * align holds left/right and top/bottom (e.g. "lefttop", "center"); none is left, middle.
     */
    protected void drawText(Graphics2D g, String text) {
        if (text.length() == 0) {
            return;
        }
        String font = getAttribute("font");
        // Font.decode reads names like "Serif-BOLD-14"; no font attribute means 12-point plain
        // Dialog.
        g.setFont(font.length() > 0 ? Font.decode(font) : new Font("Dialog", Font.PLAIN, 12));
        Color color = Colors.parse(getAttribute("color"));
        g.setColor(color == null ? Color.BLACK : color);
        FontMetrics fm = g.getFontMetrics();
        String[] lines = text.split("\n");
        String align = getAttribute("align");
        int p = padding + 2;
        int h = fm.getHeight() * lines.length;
        // Example: height 100 and two lines of 15-unit line height give h = 30, so "top" puts y at
        // p, "bottom" at 100 - p - 30, and anything else at (100 - 30) / 2 = 35, where p is
        // padding + 2.
        int y = align.indexOf("top") >= 0 ? p : align.indexOf("bottom") >= 0 ? height - p - h
                : (height - h) / 2;
        for (int i = 0; i < lines.length; i++) {
            int w = fm.stringWidth(lines[i]);
            // Empty align or "left" starts at p; "right" ends at width - p; other text such as
            // "center" or "top" centres the line.
            int x = align.length() == 0 || align.indexOf("left") >= 0 ? p
                    : align.indexOf("right") >= 0 ? width - p - w : (width - w) / 2;
            // y is the block's top, so each baseline adds the ascent plus one line height for
            // every earlier line.
            g.drawString(lines[i], x, y + fm.getAscent() + i * fm.getHeight());
        }
    }

    /**
     * borderFlags: top, right, bottom, left ('1' draws that side), borderWidth thick.
     */
    protected void paintBorder(Graphics2D g) {
        // Index i is side i of borderFlags (top, right, bottom, left), given as start and end
        // points in the frame.
        int[] x1 = {0, width, 0, 0};
        int[] y1 = {0, 0, height, 0};
        int[] x2 = {width, width, width, 0};
        int[] y2 = {0, height, height, height};
        g.setColor(Color.BLACK);
        // Never thinner than 1, so a zero borderWidth still shows the sides that are switched on.
        g.setStroke(new BasicStroke((float) Math.max(1, borderWidth)));
        // A shorter flags string checks only the sides it has; "10" draws just the top.
        for (int i = 0; i < 4 && i < borderFlags.length(); i++) {
            if (borderFlags.charAt(i) == '1') {
                g.drawLine(x1[i], y1[i], x2[i], y2[i]);
            }
        }
    }
}
