/*
 * Hands mailto: URLs to an email app by starting an ACTION_SENDTO intent through the stored
 * context. The listener is notified only when the launch does not throw.
 */
package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailUrlOpener extends UrlOpener {
  private final Context mailContext;

  public MailUrlOpener(final Context context) {
    this(context, null);
  }

  public MailUrlOpener(final Context context, final UrlOpenerListener listener) {
    super(listener);
    this.mailContext = context;
  }

  @Override
  public boolean openUrl(final String url) {
    // The prefix test is case-sensitive, so "MAILTO:x" gives false and falls through to later
    // openers. A null url throws here, before the try.
    if (!url.startsWith("mailto:")) {
      return false;
    }
    try {
      final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
      mailContext.startActivity(intent);
      notifyUrlOpened();
    }
    catch (final Exception e) {}
    return true;
  }
}
