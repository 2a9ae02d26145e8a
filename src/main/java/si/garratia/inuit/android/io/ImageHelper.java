package si.garratia.inuit.android.io;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Helper class for loading images hiding asynchronous loading behind Android's
 * regular UI thread behavior. Simply using an ImageView with an image source
 * URL will trigger the asynchronous loading. If multiple ImageViews request an
 * load for the same image view -- Inuit will download/load the image only once,
 * giving performance and memory improvements.
 */
public class ImageHelper {

	/**
	 * One shared listener instance. Because it is always the same object, the contains() check in
	 * addImageLoadListener keeps it from being registered twice on a reused request.
	 */
	private static ImageRequestListener IMAGE_VIEW_DEF_HANDLER = new ImageViewRequestHandler();

	/**
	 * Helper method to create a new ImageRequest. This method will try to find
	 * an existing ImageRequest for a view (and will reuse it if the same url is
	 * requested otherwise older request wilbe canceled and new will be created)
	 * 
	 * @param view
	 *            view -- instance of this object will be used to identify
	 *            requests for Views.
	 * @param url
	 *            image download URL.
	 * @return image request bound to the view.
	 */
	public static ImageRequest onView(View view, String url) {
		// Requests are keyed by their owner view. A recycled view asking for a different URL
		// cancels its old request; the same URL returns the existing request unchanged.
		ImageService service = getService(view.getContext());

		ImageRequest request = service.getRequestForOwner(view);
		if (request != null) {
			if (request.getUrl().equals(url)) {
				return request;
			}
			request.cancel();
		}
		request = service.createRequest(view, url);
		// Closing the connection on cancel is turned off for requests made here.
		request.setCloseConnectionOnCancel(false);
		return request;
	}

	/**
	 * Start default image request for ImageView. Once the image is loaded it
	 * will be displayed on ImageView.
	 * 
	 * @param imageView
	 *            target image view (download will be bound to this instance)
	 * @param imageUrl
	 *            URL for image that should be loaded
	 * @return pending image request
	 */
	public static ImageRequest onImageView(ImageView imageView, String imageUrl) {
		return onImageView(imageView, imageUrl, null, null);
	}

	/**
	 * Works like onView, but also attaches the default image view listener. The callback runs only
	 * for a newly created request, before that listener is added; a reused request skips it.
	 */
	public static <T> ImageRequest onImageView(ImageView imageView,
			String imageUrl, ImageHelperCallback<T> callback, T callbackParam) {
		ImageService service = ImageService.get(imageView.getContext());

		ImageRequest req = service.getRequestForOwner(imageView);
		if (req != null) {
			if (req.getUrl().equals(imageUrl)) {
				return req;
			}
			req.cancel();
		}
		req = service.createRequest(imageView, imageUrl);
		if (callback != null) {
			callback.onImageRequestCreated(req, callbackParam);
		}
		req.addImageLoadListener(IMAGE_VIEW_DEF_HANDLER);
		req.setCloseConnectionOnCancel(false);
		return req;
	}

	public static interface ImageHelperCallback<T> {
		void onImageRequestCreated(ImageRequest req, T param);

	}

	public static void setActiveGroup(String string, Context context) {
		ImageService service = ImageService.get(context);
		service.setActiveGroup(string);
	}

	/**
	 * Replaces any scroll listener already set on the list. Loading is suspended while the list
	 * scrolls or flings and resumed once it is idle.
	 */
	public static void suspendImageLoadingOnScroll(AbsListView listView) {
		ImageService imageService = ImageService.get(listView.getContext());
		listView.setOnScrollListener(new SuspendHandler(imageService));
	}

	private static class SuspendHandler implements OnScrollListener {

		/**
		 * Weak reference, so the listener held by the list does not keep the service alive. Once
		 * the service is collected, scroll events are ignored.
		 */
		private WeakReference<ImageService> serviceRef;

		public SuspendHandler(ImageService is) {
			serviceRef = new WeakReference<ImageService>(is);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			ImageService is = serviceRef.get();
			if (is != null) {
				if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
					is.suspend();
				} else {
					is.resume();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

	}

	public static ImageService getService(Context context) {
		
		return ImageService.get(context);
	}

}
