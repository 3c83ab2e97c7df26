/*
 * A file chooser filter that lets every folder through for browsing and otherwise matches one
 * extension.
 */
package com.hg.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and the files with one extension.
 */
public class ExtensionFilter extends FileFilter {
    private String ext;
    private String description;

    public ExtensionFilter(String ext, String description) {
        this.ext = ext;
        this.description = description;
    }

    public boolean accept(File f) {
        // Case-insensitive and anchored at the dot: with ext "xml", "A.XML" passes but "axml" does
        // not.
        return f.isDirectory() || f.getName().toLowerCase().endsWith("." + ext.toLowerCase());
    }

    public String getDescription() {
        return description + " (*." + ext + ")";
    }
}
