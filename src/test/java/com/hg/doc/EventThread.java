package com.hg.doc;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.rules.Timeout;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/** Test helpers: run each test on the event thread, as the window's own calls run; find components. */
public class EventThread {

    /** Every test runs on the event thread; none may hang. */
    public static TestRule rule() {
        return RuleChain.outerRule(Timeout.seconds(30)).around(new TestRule() {
            public Statement apply(final Statement test, Description d) {
                return new Statement() {
                    public void evaluate() throws Throwable {
                        final Throwable[] error = new Throwable[1];
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                try {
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
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Container) {
                found.addAll(all((Container) children[i], type));
            }
        }
        return found;
    }
}
