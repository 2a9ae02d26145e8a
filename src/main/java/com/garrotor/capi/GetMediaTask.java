/*
 * Loads all media items from the content model, passing the images flag through, and delivers the
 * list to the listener. Errors reach it wrapped as VerveError.
 */
package com.garrotor.capi;

import java.util.List;

public class GetMediaTask extends AbstractVerveTask<List<MediaItem>> {

	private final MediaListener listener;
	private final boolean images;

	public GetMediaTask(MediaListener listener, boolean images) {
		this.listener = listener;
		this.images = images;
	}

	@Override
	public void finishedSuccessfully(List<MediaItem> result) {
		listener.onMediaRecieved(result);
	}

	@Override
	public void failed(Exception cause) {
		listener.onMediaFailed(VerveError.createFromException(cause));
	}

	@Override
	public List<MediaItem> call() throws Exception {
		ContentModel model = getContentModel();
		return model.getAllMediaItems(images);
	}

}
