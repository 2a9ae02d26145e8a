package com.evteno.android.validators;

import android.widget.TextView;

/** Requires the text of a name field to hold only letters, spaces, apostrophes, dots and hyphens. */
public class RegExValidator {

    private static final String NAME_PATTERN = "^[\\p{L} .'-]+$";

    private final TextView field;
    private final String message;

    public RegExValidator(TextView field, String message) {
        this.field = field;
        this.message = message;
    }

    public void validate() throws ValidatorException {
        if (!String.valueOf(field.getText()).trim().matches(NAME_PATTERN)) {
            throw new ValidatorException(message);
        }
    }
}
