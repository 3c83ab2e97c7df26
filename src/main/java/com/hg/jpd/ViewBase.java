/*
 * Holds what both views share: the current document, the toolbar with its page navigation, the
 * window title, and focus and key handling. Subclasses build their toolbar with createToolBar,
 * addButton and addPageNav, and call bindKeys with the component that should take the keys.
 * setDocument updates the page count, hides the navigation for single-page documents and renames
 * the window. The page field moves pages by calling the subclass's navTo.
 */
package com.hg.jpd;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** What the document view and the slide view share: bars, title, page navigation */

public abstract class ViewBase
{
    protected JpdViewer viewer;
    protected Document document;
    public JToolBar toolBar;

    /**
     * This is the frame last passed to setFrame, reused by setDocument to retitle it; when it is
     * null, the viewer's own window is used.
     */
    private JFrame frame;
    /**
     * These are flags only; subclasses decide what showing or hiding affects.
     */
    private boolean barVisible = true;
    private boolean navVisible = false;

    // the toolbar components shown only for more than one page
    private ArrayList pageNav = new ArrayList();
    /**
     * Shows the page number counted from 1 and is three columns wide.
     */
    protected JTextField pageField = new JTextField(3);
    private JLabel countLabel = new JLabel();

    /**
     * Set by bindKeys. It must be set before any component given to focusOnClick is clicked,
     * because focuser requests focus on it.
     */
    private JComponent keyTarget;
    /**
     * One shared listener instance, so focusOnClick can remove it before adding it and avoid
     * duplicates.
     */
    private MouseAdapter focuser = new MouseAdapter()
    {
        public void mousePressed(MouseEvent e)
        {
            keyTarget.requestFocusInWindow();
        }
    };

    public ViewBase(JpdViewer viewer, ArrayList documents)
    {
        this.viewer = viewer;

        // Equal maximum and minimum sizes hold the field at its preferred width inside the
        // toolbar.
        pageField.setMaximumSize(pageField.getPreferredSize());
        pageField.setMinimumSize(pageField.getPreferredSize());
        pageField.setHorizontalAlignment(JTextField.RIGHT);
        pageField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // The field counts from 1 and navTo from 0, so typing 3 goes to index 2.
                    // Numbers outside the document are clamped by navTo.
                    navTo(Integer.parseInt(pageField.getText().trim()) - 1, 0, 0);
                }
                catch(NumberFormatException ex)
                {
                    // Text that is not a number is replaced by the current page number.
                    updatePageField(getPosition()[0]);
                }
            }
        });
    }

    public boolean isBarVisible()
    {
        return barVisible;
    }

    public void setBarVisible(boolean b)
    {
        barVisible = b;
    }

    public boolean isNavVisible()
    {
        return navVisible;
    }

    public void setNavVisible(boolean b)
    {
        navVisible = b;
    }

    public JToolBar getToolBar()
    {
        return toolBar;
    }

    public abstract JComponent getViewComponent();

    public String getTitle()
    {
        String title = Resource.getString("JPD Viewer");

        if(document != null && document.name.length() > 0)
        {
            // For example, a document named Sample gives "Sample - JPD Viewer"; an empty name
            // leaves just "JPD Viewer".
            title = document.name + " - " + title;
        }

        return title;
    }

    public void setDocument(Document doc)
    {
        document = doc;

        // For example, a 12-page document shows " / 12 " after the page field.
        countLabel.setText(" / " + doc.pageCount + " ");

        for(int i=0; i < pageNav.size(); i++)
        {
            ((Component)pageNav.get(i)).setVisible(doc.pageCount > 1);
        }

        // Retitles the window with the new document's name, using the frame kept earlier.
        setFrame(frame);
    }

    /** page from 0 (kept inside the document), x and y in points from the page's corner */
    public abstract void navTo(int page, int x, int y);

    /** {page, x, y} as navTo takes them */
    public abstract int[] getPosition();

    public void setFrame(JFrame frame)
    {
        this.frame = frame;

        // Without a frame, the window holding the viewer is used. The title is set only when that
        // window is a JFrame.
        Window w = frame != null ? frame : SwingUtilities.getWindowAncestor(viewer);

        if(w instanceof JFrame) ((JFrame)w).setTitle(getTitle());
    }

    public abstract Point2D getScale();

    protected int clampPage(int page)
    {
        // Keeps the page between 0 and pageCount - 1: in a 12-page document, 15 gives 11 and -1
        // gives 0. A document with no pages gives 0 because max is applied last.
        return Math.max(0, Math.min(page, document.pageCount - 1));
    }

    protected void updatePageField(int page)
    {
        pageField.setText("" + (page + 1));
    }

    /** a toolbar whose first components are [About (applet)], open, save, print, separator */
    protected JToolBar createToolBar()
    {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);

        // In an applet, an About button with id 15 comes first and shifts every later toolbar
        // index by one.
        if(viewer.applet != null) addButton(tb, new CommandAction(viewer, 15), null);

        addButton(tb, viewer.openAction, null);
        addButton(tb, viewer.saveAction, null);
        addButton(tb, viewer.printAction, null);
        tb.addSeparator();

        return tb;
    }

    protected JButton addButton(JToolBar tb, Action a, String text)
    {
        // the toolbar shows text: the icons are blank placeholders
        JButton b = tb.add(a);
        // Clearing the icon leaves the button showing the given text, or the action's name when
        // the text is null.
        b.setIcon(null);
        b.setText(text != null ? text : (String)a.getValue(Action.NAME));
        // Buttons don't take focus, so clicking one leaves the view's focused key bindings
        // working.
        b.setFocusable(false);

        return b;
    }

    /** separator, first, previous, [label], page field, page count, next, last */
    protected void addPageNav(JToolBar tb, boolean label)
    {
        // The count is taken before adding, so the loop below records exactly the components this
        // call adds, including the separator.
        int n = tb.getComponentCount();

        tb.addSeparator();
        addButton(tb, new CommandAction(viewer, 0), "|<");
        addButton(tb, new CommandAction(viewer, 1), "<");
        if(label) tb.add(new JLabel(Resource.getString("Page") + " "));
        tb.add(pageField);
        tb.add(countLabel);
        addButton(tb, new CommandAction(viewer, 2), ">");
        addButton(tb, new CommandAction(viewer, 4), ">|");

        for(int i=n; i < tb.getComponentCount(); i++)
        {
            pageNav.add(tb.getComponent(i));
        }
    }

    /** open, save, print, separator */
    protected void addFileItems(JPopupMenu menu)
    {
        menu.add(viewer.openAction);
        menu.add(viewer.saveAction);
        menu.add(viewer.printAction);
        menu.addSeparator();
    }

    /**
     * keys (KeyStroke names) bound to CommandAction ids while c has the focus (not an item);
     * c takes the focus when it is shown and when it or a page is clicked
     */
    protected void bindKeys(final JComponent c, String[] keys, int[] ids)
    {
        // A view has one key target; calling this again would replace it for focuser.
        keyTarget = c;
        focusOnClick(c);

        c.addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent e)
            {
                // When c becomes shown, it asks for focus so the keys work without a first click.
                if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && c.isShowing())
                {
                    c.requestFocusInWindow();
                }
            }
        });

        for(int i=0; i < keys.length; i++)
        {
            // Each key maps to the action key "page" + id, for example END to "page4". Keys
            // sharing an id share one action map entry, and the last action put there replaces the
            // earlier ones.
            c.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(keys[i]), "page" + ids[i]);
            c.getActionMap().put("page" + ids[i], new CommandAction(viewer, ids[i]));
        }
    }

    protected void focusOnClick(Component c)
    {
        // Removing first keeps a single focuser per component however often this runs, and navTo
        // runs it on every call.
        c.removeMouseListener(focuser);
        c.addMouseListener(focuser);
    }
}
