package com.evteno.android.validators;

import android.widget.TextView;

/** Requires the text of a field to be given and not longer than a form field holds. */
public class RangeValidator {

    private static final int MIN_LENGTH = 1;
    private static final int MAX_LENGTH = 100;

    private final TextView field;
    private final String message;

    public RangeValidator(TextView field, String message) {
        this.field = field;
        this.message = message;
    }

    public void validate() throws ValidatorException {
        int length = String.valueOf(field.getText()).trim().length();
        if (length < MIN_LENGTH || length > MAX_LENGTH) {
            throw new ValidatorException(message);
        }
    }
}
