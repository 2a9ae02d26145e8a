/*
 * Receives either the parsed location answer or the error from a location query.
 */
package com.garrotor.capi;

public interface QueryLocationListener {
  void onLocationRecieved(QueryLocationResponse queryLocationResponse);

  void onLocationFailed(VerveError verveError);
}
