/*
 * Checked exception carrying a message for rejected peripheral operations.
 */
package com.garmenia;

public class RNBleException extends Exception {
    public RNBleException(String message) {
        super(message);
    }
}
