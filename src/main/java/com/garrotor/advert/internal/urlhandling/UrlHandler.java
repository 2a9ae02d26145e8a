/*
 * Routes a URL to the first registered UrlOpener that accepts it.
 */
package com.garrotor.advert.internal.urlhandling;

import java.util.ArrayList;
import java.util.List;

public class UrlHandler {
  private final List<UrlOpener> openers = new ArrayList<UrlOpener>();

  public UrlHandler() {

  }

  public void addUrlOpener(final UrlOpener opener) {
    this.openers.add(opener);
  }

  /**
   * Opener order is the order of addUrlOpener calls. An empty list, or no opener returning true,
   * gives false.
   */
  public boolean handleUrl(final String url) {
    for (final UrlOpener opener : this.openers) {
      if (opener.openUrl(url)) {
        return true;
      }
    }
    return false;
  }
}
