package com.evteno.android;

/** A failure inside the EvteNo library (a bad answer from its services, a bad model). */
public class EvteNoException extends Exception {

    private static final long serialVersionUID = 1L;

    public EvteNoException(String message) {
        super(message);
    }

    public EvteNoException(String message, Throwable cause) {
        super(message, cause);
    }
}
