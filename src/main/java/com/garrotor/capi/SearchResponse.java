/*
 * Wraps the content items a search returned, plus whether they came from cache; the one-argument
 * constructor marks them as not cached. The count and index calls go straight to the list, so a
 * null list throws.
 */
package com.garrotor.capi;

import java.util.List;

public class SearchResponse {
  private final List<ContentItem> items;
  private final boolean cached;

  public SearchResponse(List<ContentItem> items, boolean cached) {
    this.items = items;
    this.cached = cached;
  }

  public SearchResponse(List<ContentItem> items) {
    this(items, false);
  }

  public List<ContentItem> getItems() {
    return items;
  }

  public int getItemCount() {
    return items.size();
  }

  public ContentItem getItemAt(int location) {
    return items.get(location);
  }

  public boolean isCached() {
    return cached;
  }
}
