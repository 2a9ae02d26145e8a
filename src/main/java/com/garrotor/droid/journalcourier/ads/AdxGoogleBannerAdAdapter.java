/*
 * Banner adapter whose ad unit id is the given account id, unchanged, whatever the display block
 * or content item.
 */
package com.garrotor.droid.journalcourier.ads;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

public class AdxGoogleBannerAdAdapter extends AbstractGoogleBannerAdAdapter {
  public AdxGoogleBannerAdAdapter(String account_id) {
    super(account_id);
  }

  @Override
  protected String getAdUnitId(DisplayBlock displayBlock, ContentItem contentItem) {
    return account_id;
  }
}
