package com.apptimize;

public class SimpleException extends Exception {
    public SimpleException(String message) {
        super(message);
    }
}
