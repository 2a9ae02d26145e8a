/*
 * Receives integer CAPI status codes. Each constant is a distinct power-of-two bit flag.
 */
package com.garrotor.capi;

interface CapiChangeListener {

    int CAPI_STATUS_REREG = 1;
    int CAPI_STATUS_HIER = 2;
    int CAPI_STATUS_UPG = 4;
    int CAPI_STATUS_RECALL = 8;
    int CAPI_STATUS_DISABLE = 16;

    void notifyCapiStatus(int status);
}
