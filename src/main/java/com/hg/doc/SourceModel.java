package com.hg.doc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * What a document is made of; written and read by SourceModelXml.
 */
public class SourceModel {
    /**
     * ModelConverter rescales by the ratio of two models' scales; the LinkedHashMaps below keep
     * their read order for toXml.
     */
    public double scale = 1.0;
    /** InnerParam */
    public ArrayList params = new ArrayList();
    /** name -> DbConnection */
    public HashMap connections = new LinkedHashMap();
    /** name -> DocRowSet */
    public HashMap rowsets = new LinkedHashMap();
    /** name -> value */
    public HashMap properties = new LinkedHashMap();
    /** ElementModel */
    public ArrayList elements = new ArrayList();
    /** Layer */
    public ArrayList layers = new ArrayList();
}
