package com.apptimize;

// The config JSON did not validate.
public class ApiException extends RuntimeException {
    public ApiException(String message) {
        super(message);
    }
}
