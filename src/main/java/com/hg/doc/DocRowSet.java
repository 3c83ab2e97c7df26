/*
 * Holds a rowset's name, connection and SQL; the tree shows its name.
 */
package com.hg.doc;

public class DocRowSet {
    public String name = "", connection = "", sql = "";

    public String toString() {
        return name;
    }
}
