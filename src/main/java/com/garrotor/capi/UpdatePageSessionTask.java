/*
 * Background task that sends the current network label and location to the content model's
 * page-view session update. A null NetworkInfo gives a null label rather than OFFLINE, and the
 * outcome is ignored.
 */
package com.garrotor.capi;

import android.location.Location;
import android.net.NetworkInfo;

public class UpdatePageSessionTask extends AbstractVerveTask<Void> {
  private final Location location;
  private String network;

  public UpdatePageSessionTask(NetworkInfo netInfo, Location location) {
    this.location = location;
    this.network = netInfo == null ? null : PageViewSession.getNetworkName(netInfo);
  }

  @Override
  public void finishedSuccessfully(Void object) {
  }

  @Override
  public void failed(Exception e) {
  }

  @Override
  public Void call() throws Exception {
    getContentModel().updatePageViewSession(network, location);
    return null;
  }
}
