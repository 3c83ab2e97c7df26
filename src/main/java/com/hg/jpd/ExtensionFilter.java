/*
 * Filters a Swing file chooser to show folders plus files whose names end in a dot and one of the
 * given extensions, ignoring case, and builds its description from the same array.
 */
package com.hg.jpd;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Files with one of the given extensions (and folders) */

public class ExtensionFilter extends FileFilter
{
    private String[] exts;

    public ExtensionFilter(String[] exts)
    {
        this.exts = exts;
    }

    public String[] getExtensions()
    {
        return exts;
    }

    public boolean accept(File f)
    {
        if(f.isDirectory()) return true;

        String name = f.getName().toLowerCase();

        for(int i=0; i < exts.length; i++)
        {
            // The dot is part of the suffix, so "PDF" matches "a.pdf" but not "apdf".
            if(name.endsWith("." + exts[i].toLowerCase())) return true;
        }

        return false;
    }

    public String getDescription()
    {
        StringBuffer sb = new StringBuffer();

        for(int i=0; i < exts.length; i++)
        {
            if(i > 0) sb.append(", ");
            sb.append("*.").append(exts[i]);
        }

        return sb.toString();
    }
}
