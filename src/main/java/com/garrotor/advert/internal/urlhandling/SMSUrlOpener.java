package com.garrotor.advert.internal.urlhandling;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SMSUrlOpener extends UrlOpener {
  private final Context smsContext;

  public SMSUrlOpener(final Context context) {
    this(context, null);
  }

  public SMSUrlOpener(final Context context, final UrlOpenerListener listener) {
    super(listener);
    this.smsContext = context;
  }

  @Override
  public boolean openUrl(final String url) {
    // Accepts both sms: and smsto: schemes, for example "smsto:123", and gives false for anything
    // else so other openers get a chance.
    if (!url.startsWith("sms:") && !url.startsWith("smsto:")) {
      return false;
    }
    try {
      // ACTION_SENDTO opens a messaging app with the address filled in. A launch failure is
      // swallowed, and true is still returned below.
      final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
      smsContext.startActivity(intent);
      notifyUrlOpened();
    }
    catch (final Exception e) {}
    return true;
  }
}
