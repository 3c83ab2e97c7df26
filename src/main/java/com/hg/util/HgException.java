/*
 * Checked exception with a message and an optional cause.
 */
package com.hg.util;

public class HgException extends Exception {

    public HgException(String message) {
        super(message);
    }

    public HgException(String message, Throwable cause) {
        super(message, cause);
    }
}
