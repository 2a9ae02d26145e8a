/*
 * Interstitial adapter that uses the given account id itself as the ad unit id for every request.
 */
package com.garrotor.droid.journalcourier.ads;

import com.garrotor.capi.DisplayBlock;

public class AdxGoogleInterstitialAdAdapter extends AbstractGoogleInterstitialAdAdapter {
  public AdxGoogleInterstitialAdAdapter(String account_id) {
    super(account_id);
  }

  @Override
  protected String getAdUnitId(DisplayBlock displayBlock) {
    return account_id;
  }
}
