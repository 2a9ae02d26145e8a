/*
 * Asks the content model for the stored full-size image path for a URL at the given width and
 * height, then passes it to the listener. A null path is reported as a failure.
 */
package com.garrotor.capi;

/**
 * Gets the path of the full image from the content model.
 */
public class GetFullImageTask extends AbstractVerveTask<String> {
	MediaListener listener;
	private String url;
	private int fullImageWidth;
	private int fullImageHeight;

	public GetFullImageTask(MediaListener listener, String url, int fullImageWidth, int fullImageHeight) {
		this.listener = listener;
		this.url = url;
		this.fullImageWidth = fullImageWidth;
		this.fullImageHeight = fullImageHeight;
	}

	@Override
	public void finishedSuccessfully(String result) {
		// A null path is reported through onFullImagePathFailed, not passed on as a success.
		if (result != null) {
			listener.onFullImagePathRecieved(result);
		} else {
			listener.onFullImagePathFailed(new Exception("Image path null"));
		}
	}

	@Override
	public void failed(Exception cause) {
		listener.onFullImagePathFailed(cause);
	}

	@Override
	public String call() throws Exception {
		ContentModel model = getContentModel();
		return model.getFullImagePath(url, fullImageWidth, fullImageHeight);
	}

}
