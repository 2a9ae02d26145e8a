/*
 * HTTP GET request that also carries a per-request timeout for the VerveRequest interface; the
 * timeout stays 0 until setTimeout is called.
 */
package com.garrotor.capi;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;

class VerveHttpGet extends HttpGet implements VerveRequest {
    private int timeout;

    public VerveHttpGet() {
    }

    public VerveHttpGet(String uri) {
        super(uri);
    }

    public VerveHttpGet(URI uri) {
        super(uri);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
