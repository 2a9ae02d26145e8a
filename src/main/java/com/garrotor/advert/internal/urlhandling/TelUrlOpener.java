/*
 * Turns tel: URLs into an ACTION_DIAL intent, which opens the dialer with the number filled in
 * rather than placing the call. The listener is notified after a launch that does not throw.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TelUrlOpener extends UrlOpener {
  private final Context telContext;

  public TelUrlOpener(final Context context) {
    this(context, null);
  }

  public TelUrlOpener(final Context context, final UrlOpenerListener listener) {
    super(listener);
    this.telContext = context;
  }

  @Override
  public boolean openUrl(final String url) {
    // Any other scheme gives false so a UrlHandler moves on. After a match, true is returned even
    // when no dialer could be started.
    if (!url.startsWith("tel:")) {
      return false;
    }
    try {
      final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
      telContext.startActivity(intent);
      notifyUrlOpened();
    }
    catch (final Exception e) {}
    return true;
  }
}
