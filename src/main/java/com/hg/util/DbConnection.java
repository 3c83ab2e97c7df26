/*
 * Settings for one database connection, all empty by default, shown by name.
 */
package com.hg.util;

public class DbConnection {
    public String name = "", driver = "", url = "", user = "", password = "";

    public String toString() {
        return name;
    }
}
