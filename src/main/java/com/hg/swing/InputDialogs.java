/*
 * Static helpers that show option-pane dialogs to read a number or to report an exception.
 */
package com.hg.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

public class InputDialogs {

    /**
     * Asks for a whole number; Integer.MIN_VALUE on cancel or input that is not a number.
     */
    public static int askInt(Component parent, String message, int def) {
        String s = JOptionPane.showInputDialog(parent, message, String.valueOf(def));
        try {
            // Cancel yields null, whose trim() throws and is caught below, so cancel, bad text and
            // a typed Integer.MIN_VALUE all give the same result.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }

    public static void showError(Exception e) {
        showErrorDialog(null, e);
    }

    public static void showErrorDialog(Component parent, Exception e) {
        String message = e.getMessage();
        // An exception without a message is shown by toString(), so at least its class name
        // appears.
        JOptionPane.showMessageDialog(parent, message == null ? e.toString() : message, "错误",
                JOptionPane.ERROR_MESSAGE);
    }
}
