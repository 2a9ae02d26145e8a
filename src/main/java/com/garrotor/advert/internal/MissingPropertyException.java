/*
 * A checked error that carries the name of a required property that was absent.
 */
package com.garrotor.advert.internal;

/**
 * It extends Throwable directly, so catch (Exception) blocks do not catch it.
 */
public class MissingPropertyException extends Throwable {

    private static final long serialVersionUID = 1795291514767759005L;
    private final String propertyName;

    public MissingPropertyException(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public String getMessage() {
        // The message is built on each call; a null name yields "Missing property: null".
        return "Missing property: " + propertyName;
    }

}
