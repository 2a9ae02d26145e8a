/*
 * Interstitial adapter that builds the ad unit id from the account id and display block through
 * GoogleAdUtils, with no content item.
 */
package com.garrotor.droid.journalcourier.ads;

import com.garrotor.capi.DisplayBlock;

public class DfpGoogleInterstitialAdAdapter extends AbstractGoogleInterstitialAdAdapter {

  public DfpGoogleInterstitialAdAdapter(String account_id) {
    super(account_id);
  }

  @Override
  protected String getAdUnitId(DisplayBlock displayBlock) {
    return GoogleAdUtils.generateAdUnitId(account_id, displayBlock, null);
  }
}
