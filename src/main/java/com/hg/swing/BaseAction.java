package com.hg.swing;

import java.awt.Component;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action with a name, an icon and the component it works for.
 */
public abstract class BaseAction extends AbstractAction {
    protected Component owner;

    public BaseAction(String name, Icon icon, Component owner) {
        super(name, icon);
        // The tooltip shows the same text as the name.
        putValue(SHORT_DESCRIPTION, name);
        this.owner = owner;
    }
}
