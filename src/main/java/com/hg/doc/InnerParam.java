/*
 * A document parameter with name, type, value and description; copy duplicates all four, and
 * toString adds the description in parentheses only when it is nonempty.
 */
package com.hg.doc;

public class InnerParam {
    public String name = "", type = "string", value = "", description = "";

    public InnerParam copy() {
        InnerParam p = new InnerParam();
        p.name = name;
        p.type = type;
        p.value = value;
        p.description = description;
        return p;
    }

    public String toString() {
        return description.length() == 0 ? name : name + " (" + description + ")";
    }
}
