/*
 * Receives a finished search response or the error that stopped the search.
 */
package com.garrotor.capi;

public interface SearchListener {
  void onSearchFinished(SearchResponse searchResponse);

  void onSearchFailed(VerveError verveError);
}
