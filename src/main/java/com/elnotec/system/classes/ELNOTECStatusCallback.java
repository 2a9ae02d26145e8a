package com.elnotec.system.classes;

/**
 * Receives the result of a request to the beacon service (such as setting an alias).
 */
public interface ELNOTECStatusCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
