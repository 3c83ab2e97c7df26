package com.hg.doc;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlExporter {

    /**
     * An element named by the model's typeName with its attributes (sorted by name), a Cell's
     * content as its first child element, then the model's children.
     */
    public static Element toElement(ElementModel m) {
        Element e = DocumentHelper.createElement(m.typeName);
        // A TreeMap, so attributes come out sorted by name whatever order the model keeps. Keys
        // and values must be Strings.
        Iterator it = new TreeMap(m.getAttributes()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry a = (Map.Entry) it.next();
            e.addAttribute((String) a.getKey(), (String) a.getValue());
        }
        if (m instanceof Cell) {
            e.add(toElement(((Cell) m).getContent()));
        }
        for (int i = 0; i < m.children.size(); i++) {
            // Every child must be an ElementModel; each one is exported recursively.
            e.add(toElement((ElementModel) m.children.get(i)));
        }
        return e;
    }
}
