/*
 * Writes a SourceModel to XML text and reads it back from text or a stream. toXml emits the scale,
 * then params, connections, rowsets, properties, layers and elements in that order. read sends
 * each root child by tag name into the matching collection. toModel builds element models
 * recursively by matching tags against ElementModel.TYPE_NAMES and calling that type's
 * (SourceModel, HashMap) constructor. Plain objects go through their public fields: writeFields
 * stores each one as an attribute, and readFields sets each attribute onto the field of the same
 * name.
 */
package com.hg.doc;

import com.hg.util.DbConnection;
import com.hg.util.HgException;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Source XML: root &lt;doc scale="1.0"&gt; holding &lt;param name type value description/&gt;,
 * &lt;connection name driver url user password/&gt;, &lt;rowset name connection sql/&gt;,
 * &lt;property name value/&gt;, then the layers and elements as XmlExporter writes them.
 */
public class SourceModelXml {

    public static String toXml(SourceModel s) {
        org.dom4j.Document d = DocumentHelper.createDocument();
        Element root = d.addElement("doc").addAttribute("scale", String.valueOf(s.scale));
        for (int i = 0; i < s.params.size(); i++) {
            writeFields(root.addElement("param"), s.params.get(i));
        }
        // Only the map values are written; read keys each one again by its name field, so a map
        // key that differs from the object's name does not survive the round trip.
        Iterator it = s.connections.values().iterator();
        while (it.hasNext()) {
            writeFields(root.addElement("connection"), it.next());
        }
        it = s.rowsets.values().iterator();
        while (it.hasNext()) {
            writeFields(root.addElement("rowset"), it.next());
        }
        // LinkedHashMap keeps insertion order, so properties come out in the order they were
        // added; String.valueOf writes a null value as the text null.
        it = s.properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            root.addElement("property").addAttribute("name", (String) e.getKey())
                    .addAttribute("value", String.valueOf(e.getValue()));
        }
        // read does not rely on this order: it puts every child tagged layer into layers and every
        // other unrecognised tag into elements.
        for (int i = 0; i < s.layers.size(); i++) {
            root.add(XmlExporter.toElement((ElementModel) s.layers.get(i)));
        }
        for (int i = 0; i < s.elements.size(); i++) {
            root.add(XmlExporter.toElement((ElementModel) s.elements.get(i)));
        }
        return d.asXML();
    }

    /**
     * A DocumentException from parsing is wrapped in an HgException.
     */
    public static SourceModel fromXml(String xml) throws HgException {
        try {
            return read(DocumentHelper.parseText(xml).getRootElement());
        } catch (DocumentException e) {
            throw new HgException("XML无法解析", e);
        }
    }

    /**
     * Works like fromXml, but parses the stream with a SAXReader.
     */
    public static SourceModel load(InputStream in) throws HgException {
        try {
            return read(new SAXReader().read(in).getRootElement());
        } catch (DocumentException e) {
            throw new HgException("XML无法解析", e);
        }
    }

    private static SourceModel read(Element root) throws HgException {
        SourceModel s = new SourceModel();
        // A missing scale attribute gives 1.0; a non-numeric one throws NumberFormatException out
        // of read.
        s.scale = Double.parseDouble(root.attributeValue("scale", "1.0"));
        List list = root.elements();
        for (int i = 0; i < list.size(); i++) {
            Element e = (Element) list.get(i);
            String name = e.getName();
            if (name.equals("param")) {
                s.params.add(readFields(e, new InnerParam()));
            } else if (name.equals("connection")) {
                DbConnection c = (DbConnection) readFields(e, new DbConnection());
                s.connections.put(c.name, c);
            } else if (name.equals("rowset")) {
                DocRowSet r = (DocRowSet) readFields(e, new DocRowSet());
                s.rowsets.put(r.name, r);
            } else if (name.equals("property")) {
                s.properties.put(e.attributeValue("name"), e.attributeValue("value", ""));
            } else if (name.equals("layer")) {
                s.layers.add(toModel(s, e));
            } else {
                s.elements.add(toModel(s, e));
            }
        }
        return s;
    }

    /**
     * The model an element stands for (an unknown name gives a plain ElementModel of that
     * typeName); every model gets source.
     */
    static ElementModel toModel(SourceModel source, Element e) throws HgException {
        // All attribute values are copied as strings into the map handed to the model's
        // constructor.
        HashMap atts = new HashMap();
        for (int i = 0; i < e.attributeCount(); i++) {
            Attribute a = e.attribute(i);
            atts.put(a.getName(), a.getValue());
        }
        // Falls back to ElementModel when no type name matches; the loop does not stop at a match,
        // so if a name appears twice the last one wins.
        Class type = ElementModel.class;
        for (int i = 0; i < ElementModel.TYPE_NAMES.length; i++) {
            if (ElementModel.TYPE_NAMES[i].equals(e.getName())) {
                type = ElementModel.TYPES[i];
            }
        }
        ElementModel m;
        try {
            // The chosen type needs a public (SourceModel, HashMap) constructor; a missing
            // constructor, or one that fails, surfaces as an HgException naming the tag.
            m = (ElementModel) type.getConstructor(new Class[] {SourceModel.class, HashMap.class})
                    .newInstance(new Object[] {source, atts});
        } catch (Exception x) {
            throw new HgException("无法读取 " + e.getName(), x);
        }
        // Set from the tag after construction, so it holds the tag even when the fallback
        // ElementModel was built.
        m.typeName = e.getName();
        List list = e.elements();
        for (int i = 0; i < list.size(); i++) {
            ElementModel child = toModel(source, (Element) list.get(i));
            // For a Cell, the first child element becomes its content and gets no owner here;
            // every other child is appended with owner set to this model.
            if (i == 0 && m instanceof Cell) {
                ((Cell) m).setContent(child);
            } else {
                child.owner = m;
                m.children.add(child);
            }
        }
        return m;
    }

    private static void writeFields(Element e, Object o) {
        Field[] f = o.getClass().getFields();
        for (int i = 0; i < f.length; i++) {
            try {
                // getFields includes inherited public fields, and every one must hold a String:
                // the cast throws ClassCastException for any other type.
                e.addAttribute(f[i].getName(), (String) f[i].get(o));
            } catch (IllegalAccessException x) {
            }
        }
    }

    private static Object readFields(Element e, Object o) {
        for (int i = 0; i < e.attributeCount(); i++) {
            try {
                // An attribute with no matching public field, or one whose field is not a String,
                // makes set throw; the exception is swallowed, so such attributes are ignored.
                o.getClass().getField(e.attribute(i).getName()).set(o, e.attribute(i).getValue());
            } catch (Exception x) {
            }
        }
        return o;
    }
}
