package com.garrotor.capi;

/**
 * Background task that adds a media item to the content model, or removes it when save is false.
 * The result is only logged, and call returns true whenever the model call does not throw.
 */
class SaveMediaTask extends AbstractVerveTask<Boolean> {

  private final boolean save;
  private final MediaItem item;
  /**
   * The two size pairs are passed to addMediaItem in this order and are unused when removing.
   */
  private int w, h, fw, fh;

  public SaveMediaTask(MediaItem item, int w, int h, int fw, int fh) {
    this(item, true, w, h, fw, fh);
  }

  public SaveMediaTask(MediaItem item, boolean save, int w, int h, int fw, int fh) {
    this.save = save;
    this.item = item;
    this.w = w;
    this.h = h;
    this.fw = fw;
    this.fh = fh;
  }

  @Override
  public Boolean call() throws Exception {
    ContentModel contentModel = getContentModel();
    if (save) {
      contentModel.addMediaItem(item, w, h, fw, fh);
    } else {
      contentModel.removeMediaItem(item);
    }
    return true;
  }

  @Override
  public void finishedSuccessfully(Boolean success) {
    Logger.logDebug("Story saved successfully");
  }

  @Override
  public void failed(Exception e) {
    Logger.logWarning("Failed to save the story", e);
  }
}
