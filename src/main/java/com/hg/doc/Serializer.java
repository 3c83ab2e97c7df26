package com.hg.doc;

import com.hg.util.HgException;

/**
 * Base of all models: they are written and read as XML (XmlExporter, SourceModelXml).
 */
public abstract class Serializer {

    /**
     * A deep copy made through the XML writer and reader; every model of the copy gets source.
     */
    public static Serializer copy(SourceModel source, Serializer s) throws HgException {
        // Only what XmlExporter writes survives the copy; s must be an ElementModel.
        return SourceModelXml.toModel(source, XmlExporter.toElement((ElementModel) s));
    }
}
