/*
 * HTTP POST request that also carries a per-request timeout in milliseconds for the VerveRequest
 * interface; it stays 0 until setTimeout sets it.
 */
package com.garrotor.capi;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

public class VerveHttpPost extends HttpPost implements VerveRequest {
    private int timeout;

    public VerveHttpPost() {
    }

    public VerveHttpPost(String uri) {
        super(uri);
    }

    public VerveHttpPost(URI uri) {
        super(uri);
    }

    public void setTimeout(int ms) {
        timeout = ms;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }
}
