package com.garrotor.capi;

/**
 * Background task that saves or unsaves one content item in the content model and only logs the
 * outcome. saveVideo is used only when saving.
 */
class SaveStoryTask extends AbstractVerveTask<Boolean> {

  private final boolean save;
  private final ContentItem item;
  private final boolean saveVideo;

  public SaveStoryTask(ContentItem item, boolean save, boolean saveVideo) {
    this.save = save;
    this.item = item;
    this.saveVideo = saveVideo;
  }

  @Override
  public Boolean call() throws Exception {
    ContentModel contentModel = getContentModel();
    if (save) {
      contentModel.saveContentItem(item, -1, saveVideo);
    } else {
      contentModel.unsaveContentItem(item);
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
