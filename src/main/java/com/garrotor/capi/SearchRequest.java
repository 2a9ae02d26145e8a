/*
 * Names the display block and query text for a search. searchOffline defaults to false and is the
 * only field with a setter.
 */
package com.garrotor.capi;

public class SearchRequest {

  private final DisplayBlock displayBlock;
  private String query;
  private boolean searchOffline;

  public SearchRequest(DisplayBlock displayBlock, String query) {
    this.displayBlock = displayBlock;
    this.query = query;
  }

  public String getQuery() {
    return query;
  }

  public DisplayBlock getDisplayBlock() {
    return displayBlock;
  }

  public boolean isSearchOffline() {
    return searchOffline;
  }

  public void setSearchOffline(boolean searchOffline) {
    this.searchOffline = searchOffline;
  }
}
