/*
 * Receives the outcome of media-list and full-image-path requests, with one success and one
 * failure callback for each.
 */
package com.garrotor.capi;

import java.util.List;

public interface MediaListener {
  void onMediaFailed(VerveError error);

  void onMediaRecieved(List<MediaItem> mediaItemList);

  void onFullImagePathRecieved(String path);

  void onFullImagePathFailed(Exception exception);
}
