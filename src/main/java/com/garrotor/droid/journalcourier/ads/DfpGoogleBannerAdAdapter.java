/*
 * Banner adapter that builds the ad unit id for each request from the account id, display block
 * and content item through GoogleAdUtils.
 */
package com.garrotor.droid.journalcourier.ads;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;

public class DfpGoogleBannerAdAdapter extends AbstractGoogleBannerAdAdapter {

  public DfpGoogleBannerAdAdapter(String account_id) {
    super(account_id);
  }

  @Override
  protected String getAdUnitId(DisplayBlock displayBlock, ContentItem contentItem) {
    return GoogleAdUtils.generateAdUnitId(account_id, displayBlock, contentItem);
  }
}
