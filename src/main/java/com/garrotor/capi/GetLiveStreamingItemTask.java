/*
 * Loads the live-streaming item for the given locale from the content model and hands it to the
 * listener. A null result is reported as a failure.
 */
package com.garrotor.capi;

public class GetLiveStreamingItemTask extends AbstractVerveTask<LiveStreamingItem> {
	LiveStreamingItemListener listener;
	private Locale locale;

	public GetLiveStreamingItemTask(LiveStreamingItemListener listener,
			Locale locale) {
		this.listener = listener;
		this.locale = locale;
	}

	@Override
	public void finishedSuccessfully(LiveStreamingItem result) {
		// A null item goes to onLiveStreamingItemFailed with a plain Exception.
		if (result != null) {
			listener.onLiveStreamingItemRecieved(result);
		} else {
			listener.onLiveStreamingItemFailed(new Exception("LiveStreamingItem is null"));
		}
	}

	@Override
	public void failed(Exception cause) {
		listener.onLiveStreamingItemFailed(cause);
	}

	@Override
	public LiveStreamingItem call() throws Exception {
		ContentModel model = getContentModel();
		return model.getLiveStreamingItem(locale);
	}

}
