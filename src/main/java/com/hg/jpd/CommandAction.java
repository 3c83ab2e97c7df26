/*
 * Maps a numeric command id to a Swing action. The id picks the resource key for the label and
 * tooltip, and actionPerformed dispatches on the same id to the viewer or to its current view.
 * Page commands go through view.navTo, using the current page from view.getPosition. The zoom
 * commands cast the view to DocView, and the thumbnails command casts it to SlideView.
 */
package com.hg.jpd;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * The viewer's commands by id: 3 print, 16 save, 22 open, 15 about (F1), 12 navigation tree (F2),
 * 13 toolbar (F3), 14 view type (F4); 0 first, 1 previous, 2 next, 4 last page, 5 zoom in,
 * 6 zoom out, 7 fit width, 8 thumbnails, 9 go to page.
 */

public class CommandAction extends AbstractAction
{
    // blank placeholder icon
    static final ImageIcon ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    private JpdViewer viewer;
    private int id;

    public CommandAction(JpdViewer viewer, int id)
    {
        // The label is looked up in Resource under the English name from getName, so the id fixes
        // both the text and the behaviour.
        super(Resource.getString(getName(id)), ICON);

        this.viewer = viewer;
        this.id = id;

        // The tooltip is set to the same localized text as the label.
        putValue(SHORT_DESCRIPTION, getValue(NAME));
    }

    private static String getName(int id)
    {
        switch(id)
        {
            case 0: return "First Page";
            case 1: return "Previous Page";
            case 2: return "Next Page";
            case 3: return "Print";
            case 4: return "Last Page";
            case 5: return "Zoom In";
            case 6: return "Zoom Out";
            case 7: return "Fit Width";
            case 8: return "Thumbnails";
            case 9: return "Go to Page...";
            case 12: return "Navigation";
            case 13: return "Toolbar";
            case 14: return "Slide View";
            case 15: return "About";
            case 16: return "Save";
            case 22: return "Open";
        }

        // Any id that is not listed gets an empty key, and actionPerformed does nothing for it.
        return "";
    }

    public void actionPerformed(ActionEvent e)
    {
        ViewBase view = viewer.getView();
        // Index 0 of the position is the current page, counted from 0.
        int page = view.getPosition()[0];

        switch(id)
        {
            case 0: view.navTo(0, 0, 0); break;
            // Near the first or last page this can pass -1 or pageCount; DocView.navTo clamps the
            // page before using it.
            case 1: view.navTo(page - 1, 0, 0); break;
            case 2: view.navTo(page + 1, 0, 0); break;
            case 3: viewer.print(); break;
            case 4: view.navTo(viewer.getPageCount() - 1, 0, 0); break;
            // Ids 5 to 7 need the current view to be a DocView; with any other view the cast
            // throws ClassCastException.
            case 5: ((DocView)view).stepZoom(1); break;
            case 6: ((DocView)view).stepZoom(-1); break;
            case 7: ((DocView)view).fitWidth(); break;
            // Toggles the thumbnails, which needs a SlideView as the current view.
            case 8:
                ((SlideView)view).setThumbsVisible(!((SlideView)view).isThumbsVisible());
                break;
            case 9:
                // The dialog shows and takes 1-based numbers; for example it proposes "3" on index
                // 2, and entering " 5 " navigates to index 4.
                String s = JOptionPane.showInputDialog(viewer, Resource.getString("Page"), "" + (page + 1));
                if(s != null)
                {
                    try
                    {
                        view.navTo(Integer.parseInt(s.trim()) - 1, 0, 0);
                    }
                    catch(NumberFormatException ex) {}
                }
                break;
            // The new state is the inverse of what the view reports, but it is set on the viewer.
            case 12: viewer.setNavVisible(!view.isNavVisible()); break;
            case 13: viewer.setBarVisible(!viewer.isBarVisible()); break;
            case 14: viewer.changeType(); break;
            case 15: viewer.about(); break;
            case 16: viewer.save(); break;
            case 22: viewer.open(); break;
        }
    }
}
