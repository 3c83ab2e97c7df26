package com.hg.jpd;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicFileChooserUI;

/** A file chooser that also takes a URL typed into its file name field */

public class OpenFileChooser extends JFileChooser
{
    private String typed = "";

    public void setPath(String path)
    {
        // A URL or an empty path leaves the selection as it is.
        if(path.length() > 0 && path.indexOf("://") < 0) setSelectedFile(new File(path));
    }

    public void setSelectedFile(File f)
    {
        // the UI makes a file of a typed URL: keep the text as typed
        if(getUI() instanceof BasicFileChooserUI)
        {
            // The field text is read before super replaces the selection.
            typed = ((BasicFileChooserUI)getUI()).getFileName();
        }

        super.setSelectedFile(f);
    }

    /** the chosen file's path, or the URL typed by the user */
    public String getSelectedPath()
    {
        String path = getSelectedFile().getPath();

        // indexOf > 0 requires a scheme before "://". The endsWith check makes sure the selected
        // file came from that typed text.
        if(typed != null && typed.indexOf("://") > 0 &&
            path.endsWith(new File(typed.trim()).getPath()))
        {
            return typed.trim();
        }

        return path;
    }
}
