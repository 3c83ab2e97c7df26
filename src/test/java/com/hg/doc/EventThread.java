package com.hg.doc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.rules.Timeout;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/** Test helpers: run each test on the event thread, as the window's own calls run; find components; answer dialogs. */
public class EventThread {

    /** Every test runs on the event thread; none may hang. */
    public static TestRule rule() {
        // The timeout is the outer rule, so it also bounds the wait for the event thread.
        return RuleChain.outerRule(Timeout.seconds(30)).around(new TestRule() {
            public Statement apply(final Statement test, Description d) {
                return new Statement() {
                    public void evaluate() throws Throwable {
                        // Failures are caught on the event thread and rethrown here as they are,
                        // rather than wrapped by invokeAndWait.
                        final Throwable[] error = new Throwable[1];
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                try {
                                    // A modal dialog opened by the test blocks here, which is why
                                    // dialogs are answered from a timer.
                                    test.evaluate();
                                } catch (Throwable t) {
                                    error[0] = t;
                                }
                            }
                        });
                        if (error[0] != null) {
                            throw error[0];
                        }
                    }
                };
            }
        });
    }

    /** The components of a type below c, in depth-first order. */
    public static ArrayList all(Container c, Class type) {
        ArrayList found = new ArrayList();
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            // A match is still searched, so components nested in a match come after it.
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Container) {
                found.addAll(all((Container) children[i], type));
            }
        }
        return found;
    }

    /** The dialog that is showing, or null. */
    static JDialog dialog() {
        // Only the first showing dialog is returned.
        Window[] w = Window.getWindows();
        for (int i = 0; i < w.length; i++) {
            if (w[i] instanceof JDialog && w[i].isShowing()) {
                return (JDialog) w[i];
            }
        }
        return null;
    }

    /**
     * Answers the next modal dialog from a timer, so that nothing blocks: a file chooser takes file;
     * another dialog gets texts in its text fields, in order, and its button labelled button is pressed.
     */
    public static void answer(final File file, final String[] texts, final String button) {
        // The timer fires on the event thread, which keeps running inside a modal dialog's own
        // event loop.
        final Timer timer = new Timer(100, null);
        timer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JDialog d = dialog();
                // No dialog yet: tries again on the next tick.
                if (d == null) {
                    return;
                }
                // Stops at the first dialog found, so one call answers one dialog.
                timer.stop();
                ArrayList choosers = all(d, JFileChooser.class);
                if (!choosers.isEmpty()) {
                    ((JFileChooser) choosers.get(0)).setSelectedFile(file);
                    ((JFileChooser) choosers.get(0)).approveSelection();
                    return;
                }
                // Texts go to the fields in depth-first order; more texts than fields throws.
                ArrayList fields = all(d, JTextField.class);
                for (int j = 0; j < texts.length; j++) {
                    ((JTextField) fields.get(j)).setText(texts[j]);
                }
                ArrayList buttons = all(d, JButton.class);
                for (int j = 0; j < buttons.size(); j++) {
                    // Every button with that label is clicked, not only the first.
                    if (button.equals(((JButton) buttons.get(j)).getText())) {
                        ((JButton) buttons.get(j)).doClick();
                    }
                }
            }
        });
        timer.start();
    }
}
