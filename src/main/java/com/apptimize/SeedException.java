/*
 * A checked exception that carries only a message.
 */
package com.apptimize;

public class SeedException extends Exception {
    public SeedException(String message) {
        super(message);
    }
}
