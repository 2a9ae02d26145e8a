/*
 * Launches a URL in whatever activity handles ACTION_VIEW for it, using the context given at
 * construction. The listener passed to the superclass is told through notifyUrlOpened only when
 * startActivity returns without throwing.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrotor.advert.internal.Logger;

public class BrowserUrlOpener extends UrlOpener {
  private final Context browserContext;

  public BrowserUrlOpener(final Context context) {
    this(context, null);
  }

  public BrowserUrlOpener(final Context context, final UrlOpenerListener listener) {
    super(listener);
    browserContext = context;
  }

  @Override
  public boolean openUrl(final String url) {
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      browserContext.startActivity(intent);
      notifyUrlOpened();
    }
    catch (final Exception e) {
      // Failures are only logged, and the true below is still returned, so this opener claims
      // every URL and a UrlHandler never asks any opener added after it.
      Logger.logDebug("AdLibrary launchBrowser failed " + e.getMessage());
    }
    return true;
  }
}
