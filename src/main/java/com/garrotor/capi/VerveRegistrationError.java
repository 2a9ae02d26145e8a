package com.garrotor.capi;

/**
 * This class represents a registration failure - e.g. failed to register with Verve services.
 *
 */
public class VerveRegistrationError extends Exception {

    /**
     * The message becomes the exception's detail message, as given.
     */
    public VerveRegistrationError(String message) {
        super(message);
    }
}
