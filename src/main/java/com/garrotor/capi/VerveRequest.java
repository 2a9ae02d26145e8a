package com.garrotor.capi;

/**
 * This class will represent a request sent to the Verve server.  Doesn't do much for right
 * now but serves as a base that can contain timeout parameters etc
 *
 */
public interface VerveRequest {

    /**
     * @return The timeout allowed for this request.
     */
    public int getTimeout();
}
