/*
 * Checks that the alignment popup button opens a set of toggle buttons, stores the one picked as
 * its value, marks the current value when reopened, closes after a pick and fires a "value" change
 * for each pick. The test runs on the event thread through EventThread.rule, so each click takes
 * effect before the next line.
 */
package com.hg.doc;

import static org.junit.Assert.*;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class AlignPopupTest {

    @Rule
    public TestRule rules = EventThread.rule();

    /** The showing toggle button of that name in any window. */
    private static JToggleButton find(String name) {
        // Searches every window, since the popup's buttons need not sit in the frame; null when
        // none of that name is showing.
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++) {
            ArrayList buttons = EventThread.all(ws[i], JToggleButton.class);
            for (int j = 0; j < buttons.size(); j++) {
                JToggleButton b = (JToggleButton) buttons.get(j);
                if (name.equals(b.getName()) && b.isShowing())
                    return b;
            }
        }
        return null;
    }

    @Test
    public void testPickCenterThenNone() throws Exception {
        JFrame frame = new JFrame();
        AlignPopup align = new AlignPopup();
        align.setText("对齐");
        frame.getContentPane().add(align);
        frame.setSize(300, 300);
        frame.setVisible(true);
        final ArrayList heard = new ArrayList();
        align.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                heard.add(e.getNewValue());
            }
        });
        align.doClick();
        find("center").doClick();
        assertEquals("center", align.getValue());
        align.doClick();
        // Reopening marks the button of the stored value as selected.
        assertTrue(find("center").isSelected());
        find("").doClick();
        assertEquals("", align.getValue());
        // Two events, the second carrying the empty value, which the list prints as nothing after
        // the comma.
        assertEquals("[center, ]", heard.toString());
        assertNull(find("center")); // the popup closed
        frame.dispose();
    }
}
