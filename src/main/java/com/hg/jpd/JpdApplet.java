package com.hg.jpd;

import javax.swing.JApplet;

/** JPD Viewer as an applet (parameters xdocServer, readFormat, writeFormat) */

public class JpdApplet extends JApplet
{
    public void init()
    {
        // The viewer is given the applet; toolbars add an About button when viewer.applet is set.
        getContentPane().add(new JpdViewer(this));
    }
}
