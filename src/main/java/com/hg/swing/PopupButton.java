package com.hg.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button that shows a popup on click to choose a value. Listeners hear the chosen value
 * through addPropertyChangeListener("value", l).
 */
public abstract class PopupButton extends JButton {
    private String value = "";

    public PopupButton() {
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPopup();
            }
        });
    }

    protected abstract void showPopup();

    public String getValue() {
        return value;
    }

    /**
     * This does not notify; call fireValueChanged afterwards.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public void fireValueChanged() {
        // With a null old value the event is always sent, even when the same value is chosen
        // twice.
        firePropertyChange("value", null, getValue());
    }
}
