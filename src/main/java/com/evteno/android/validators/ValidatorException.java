package com.evteno.android.validators;

/** Input that did not pass a validator; the message is shown to the user. */
public class ValidatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }
}
