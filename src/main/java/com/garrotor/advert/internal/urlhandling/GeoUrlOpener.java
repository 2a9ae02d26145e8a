/*
 * Opens only geo: URLs, as an ACTION_VIEW intent started through the stored context. The listener
 * is notified only after startActivity returns normally.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class GeoUrlOpener extends UrlOpener {
  private final Context geoContext;
  
  public GeoUrlOpener(final Context context) {
    this(context, null);
  }

  public GeoUrlOpener(final Context context, final UrlOpenerListener listener) {
    super(listener);
    geoContext = context;
  }

  @Override
  public boolean openUrl(final String url) {
    // Returning false lets a UrlHandler try its next opener. Once the prefix matches, true is
    // returned even if startActivity throws, because the exception is swallowed.
    if (!url.startsWith("geo:")) {
      return false;
    }
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      geoContext.startActivity(intent);
      notifyUrlOpened();
    }
    catch (final Exception e) {}
    return true;
  }
}
