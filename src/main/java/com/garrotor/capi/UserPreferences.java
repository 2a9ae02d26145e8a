package com.garrotor.capi;

/**
 * The user preferences the content API hands out with the registration (ad mediation, paywall, tracking and
 * layout settings), read as typed values and changed with {@link Verve#setPrefrences(UserPreferences)}.
 */
public class UserPreferences extends StringMap {

    public void setValue(String name, String value) {
        put(name, value);
    }
}
