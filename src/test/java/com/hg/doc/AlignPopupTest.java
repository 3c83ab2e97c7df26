package com.hg.doc;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JToggleButton;

import org.junit.Test;

public class AlignPopupTest {

    private static JToggleButton find(Container c, String name) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JToggleButton && name.equals(cs[i].getName()) && cs[i].isShowing())
                return (JToggleButton) cs[i];
            if (cs[i] instanceof Container && find((Container) cs[i], name) != null)
                return find((Container) cs[i], name);
        }
        return null;
    }

    private static JToggleButton find(String name) {
        Window[] ws = Window.getWindows();
        for (int i = 0; i < ws.length; i++)
            if (find(ws[i], name) != null)
                return find(ws[i], name);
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
        assertTrue(find("center").isSelected());
        find("").doClick();
        assertEquals("", align.getValue());
        assertEquals("[center, ]", heard.toString());
        assertNull(find("center")); // the popup closed
        frame.dispose();
    }
}
