/*
 * The request-sending abstraction the tasks use for GET and POST; doGet also has a variant that
 * takes an explicit timeout.
 */
package com.garrotor.capi;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public interface RequestDisptacher {

	public HttpResponse doGet(String url) throws IOException;

	public HttpResponse doPost(HttpPost postRequest) throws IOException;

	public HttpResponse doGet(String url, int timeout) throws IOException;
}
