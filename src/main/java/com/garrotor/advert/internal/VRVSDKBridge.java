/*
 * Connects scripts running in the ad's WebView to native Android features: opening URLs, sharing,
 * local notifications, touch-ignore zones, scroll data and media volume. An inner interface
 * object, wrapped in a proxy, is registered under a fixed name by initJavascriptInterface, and
 * each method marked @JavascriptInterface posts its work to the main thread. Results go back to
 * the page by loading "javascript:vrvsdk..." URLs into the same WebView, with the JSON result and
 * the callback name passed as string literals. Sharing an image may first wait for a storage
 * permission broadcast, then downloads the image behind a progress dialog before starting a share
 * intent. Scroll data reaches page listeners only while the subscriber count is above zero, and
 * volume changes are pushed until destroyAudioVolumeObserver stops the observer.
 */
package com.garrotor.advert.internal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdSdkLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.Size;
import com.garrotor.advert.VRVSDKJavascriptInterface;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.internal.mraidtools.Dialogs;
import com.garrotor.advert.internal.mraidtools.DownloadImageTask;
import com.garrotor.advert.internal.mraidtools.ProgressUpdate;
import com.garrotor.advert.permissions.Permission;
import com.garrotor.advert.permissions.PermissionHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created for one ad view and its WebView; the WebView is held strongly and the ad view weakly, so
 * every use of the ad view checks for null first.
 */
public class VRVSDKBridge {

	/**
	 * Page scripts reach the proxy through this global name, e.g.
	 * inova_android_vrvsdk.canOpen(url, cb), once initJavascriptInterface has run.
	 */
	static final String JS_INTERFACE_NAME = "inova_android_vrvsdk";
	private final AdWebView webView;
	/**
	 * A weak reference keeps the bridge from holding a detached ad view alive; get() returns null
	 * once it has been collected.
	 */
	private WeakReference<AdView> adViewRef = new WeakReference<AdView>(null);
	private final AudioVolumeObserverHelper volumeObserver;
	/**
	 * Incremented and decremented only inside main-thread runnables; runListenerFunction forwards
	 * scroll events only while it is above zero.
	 */
	private int scrollSubscriberCount;
	private static final int MEDIA_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	/**
	 * Shared by the WebView registration and by onScrollData, so native scroll events take the
	 * same main-thread path as calls from the page.
	 */
	final VRVSDKJavascriptInterface jsInterface;
	/**
	 * Set by handleDownload and cleared by runShareIntent and onAdViewDetached; the download's
	 * progress callback updates it only while it is showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Null until a share needs the storage permission; it then carries that share's arguments
	 * until the permission broadcast arrives.
	 */
	private ShareRequestReceiver permissionReceiver;

	/**
	 * Only builds the bridge; the WebView does not see jsInterface until initJavascriptInterface
	 * is called.
	 */
	public VRVSDKBridge(final AdView adView, final AdWebView container) {
		this.adViewRef = new WeakReference<AdView>(adView);
		this.webView = container;
		this.volumeObserver = new AudioVolumeObserverHelper();

		scrollSubscriberCount = 0;
		jsInterface = new VRVSDKJavascriptCallsProxy(new BridgeJsInterface());
	}

	private Context getWebViewContext() {
		return webView.getContext();
	}

	/**
	 * Registers at most once and only on API 23 or higher. The application context's
	 * LocalBroadcastManager is used so that unregisterPermissionReceiver, which uses the same
	 * instance, can remove it later.
	 */
	private void registerPermissionReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver == null) {
			permissionReceiver = new PermissionReceiver(this);
			LocalBroadcastManager.getInstance(getWebViewContext().getApplicationContext())
					.registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
		}
	}

	/**
	 * Setting the field back to null lets the next share that needs permission register a fresh
	 * receiver.
	 */
	final void unregisterPermissionReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver != null) {
			LocalBroadcastManager.getInstance(getWebViewContext().getApplicationContext()).unregisterReceiver(permissionReceiver);
			permissionReceiver = null;
		}
	}

	/**
	 * Returns the context of the ad view's parent, which the progress dialog is built with; null
	 * when the ad view has been collected or has no parent. The parent is cast to View.
	 */
	private Context getAttachedContext() {
		AdView adView = adViewRef.get();
		if (adView != null) {
			ViewParent parent = adView.getParent();
			if (parent != null) {
				return ((View)parent).getContext();
			}
		}
		return null;
	}

	/**
	 * Cancels a showing download dialog and drops the reference, so later progress updates and
	 * runShareIntent find nothing to update or dismiss.
	 */
	public void onAdViewDetached() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		progressDialog = null;
	}

	//=========================================================================================
	// JAVASCRIPT INTERFACE
	//=========================================================================================

	private class BridgeJsInterface implements VRVSDKJavascriptInterface {

		//=========================================================================================
		// Private helpers
		//=========================================================================================

		private boolean isValid(final String text) {
			// Null and "" both count as absent; whitespace-only text counts as valid.
			return text != null && text.length() > 0;
		}

		private String jsStringLiteral(final String value) {
			return JSONObject.quote(String.valueOf(value).replace('\t', ' ').replace('\n', ' '))
					.replace("%", "\\u0025");
		}

		/**
		 * Scroll data is dropped when the WebView is destroyed or no script has subscribed. The
		 * JSON reaches the page as a string literal, not as an object.
		 */
		private void runListenerFunction(final String jsonObject) {
			if (webView.isDestroyed()) {
				AdSdkLogger.logDebug("VRVSDK executeListener - container destroyed or callback not set");
				return;
			}
			if (scrollSubscriberCount > 0) {
				AdSdkLogger.logDebug("VRVSDK executeListener - result:" + jsonObject);
				webView.loadUrl(
						String.format("javascript:vrvsdk.executeListener(%s);", jsStringLiteral(jsonObject))
				);
			}
		}

		/**
		 * Unlike runListenerFunction there is no subscriber check; only a destroyed WebView stops
		 * delivery.
		 */
		private void runDeviceAttributionListenerFunction(final String jsonObject) {
			if (webView.isDestroyed()) {
				AdSdkLogger.logDebug("VRVSDK executeDeviceAttributionListener - container destroyed or callback not set");
				return;
			}
			AdSdkLogger.logDebug("VRVSDK executeDeviceAttributionListener - result:" + jsonObject);
			webView.loadUrl(
					String.format("javascript:vrvsdk.executeDeviceAttributionListener(%s);", jsStringLiteral(jsonObject))
			);
		}

		/**
		 * A missing callback name or a destroyed WebView only logs, so the page gets no reply in
		 * those cases.
		 */
		private void runCallbackFunction(final String jsonResult, final String js_callback) {
			if (webView.isDestroyed() || js_callback == null || js_callback.length() == 0) {
				AdSdkLogger.logDebug("VRVSDK executeCallback - container destroyed or callback not set");
			} else {
				AdSdkLogger.logDebug("VRVSDK executeCallback - result:" + jsonResult);
				webView.loadUrl(
						String.format("javascript:vrvsdk.executeCallback(%s,%s);",
								jsStringLiteral(jsonResult), jsStringLiteral(js_callback))
				);
			}
		}

		/**
		 * Example: errorResult("Service unknown.") gives {"success":false,"error":"Service
		 * unknown."}.
		 */
		private String errorResult(final String error) {
			return String.format("{\"success\":false,\"error\":\"%s\"}", error);
		}

		//=========================================================================================
		// Java Script interface
		//=========================================================================================

		/**
		 * Checks whether an app can handle the URL specified in the "url"
		 * parameter. The callback JavaScript function will be called with params:
		 * success:"true" result:"[true | false]"
		 */
		@Override
		@JavascriptInterface
		public void canOpen(final String url, final String js_callback) {
			AdSdkLogger.logDebug("VRVSDK canOpen - url:" + url);
			runOnMainThread(new Runnable() {
				public void run() {
					if (!isValid(url)) {
						runCallbackFunction(errorResult("Invalid Scheme/URL."), js_callback);
					} else {
						// The answer depends on whether Utils.isIntentAvailable finds a handler
						// for ACTION_VIEW on the parsed URL, e.g. a tel: or market: URL; no
						// handler still counts as success with result false.
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						if (Utils.isIntentAvailable(getWebViewContext(), intent)){
							runCallbackFunction("{\"success\":true,\"result\":true}", js_callback);
						} else {
							runCallbackFunction("{\"success\":true,\"result\":false}", js_callback);
						}
					}
				}
			});
		}

		/**
		 * Shares text, a URL and optionally an image downloaded from a URL through one of the
		 * services "text" (SMS/MMS), "mail", "twitter" or "facebook", or through the default
		 * share intent when no service is given.
		 *
		 * The callback JavaScript function will be called with params:
		 * success:"[true | false]"
		 */
		@Override
		@JavascriptInterface
		public void share(final String service, final String text, final String url, final String imageUrl, final String js_callback) {
			AdSdkLogger.logDebug("VRVSDK share - service:" + service + ", text:" + text + ", url:" + url + ", imageUrl:" + imageUrl);
			runOnMainThread(new Runnable() {
				public void run() {
					// Rejected only when text, url and imageUrl are all absent; any single one is
					// enough to go on.
					if (!isValid(text) && !isValid(url) && !isValid(imageUrl)) {
						runCallbackFunction(errorResult("No data to share."), js_callback);
					} else {
						if (isValid(imageUrl)) {
							// An image share needs a context attached to a window because the
							// download shows a progress dialog.
							final Context context = getAttachedContext();
							if (context == null) {
								runCallbackFunction(errorResult("AdView is not attached to window."), js_callback);
							} else {
								// The default is "needed on API 23 and up".
								// handleStoragePermission overrides it when the call succeeds; any
								// exception from it keeps the default.
								boolean permissionNeeded = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
								try {
									permissionNeeded = VerveAdSDK.instance().handleStoragePermission();
								}
								catch (Exception e) {
								}
								// With the permission already granted, or not needed, the image is
								// downloaded immediately.
								if (PermissionHelper.hasStoragePermission(context) || !permissionNeeded) {
									handleDownload(service, text, url, imageUrl, js_callback);
								} else {
									// The share's arguments are stored on the receiver before the
									// request is made, so they are in place when the permission
									// broadcast arrives.
									registerPermissionReceiver();
									permissionReceiver.setService(service);
									permissionReceiver.setText(text);
									permissionReceiver.setUrl(url);
									permissionReceiver.setImageUrl(imageUrl);
									permissionReceiver.setJsCallback(js_callback);
									PermissionHelper.requestPermission(
											getWebViewContext().getApplicationContext(), Permission.WRITE_STORAGE,
											VerveSupportService.REQUEST_STORAGE_PERMISSIONS_SHARE_CODE);
								}
							}
						} else {
							// Without an image there is no download and no dialog; the intent
							// starts straight away.
							runShareIntent(service, text, url, null, js_callback);
						}
					}
				}
			});
		}

		@Override
		public void handleDownload(final String service, final String text, final String url, final String imageUrl, final String js_callback) {
			final DownloadImageTask downloadTask = new DownloadImageTask(imageUrl, new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), new DownloadImageTask.DownloadImageTaskListener() {

				public void failed(String failedImageUrl) {
					AdSdkLogger.logDebug("VRVSDK share - image download failed.");
					runShareIntent(service, text, url, null, js_callback);
				}

				public void successful(String imageFileFullPath) {
					AdSdkLogger.logDebug("VRVSDK share - image download successful.");
					runShareIntent(service, text, url, imageFileFullPath, js_callback);
				}

				// Negative current or total makes the dialog indeterminate. Otherwise the
				// percentage is capped at 100: 300 of 1200 bytes gives 25, and 1500 of 1200 gives
				// 100.
				public void progressUpdate(ProgressUpdate progressUpdate) {
					if (progressDialog != null && progressDialog.isShowing()) {
						double total = progressUpdate.getCurrent();
						double max = progressUpdate.getTotalLength();
						if (total < 0 || max < 0) {
							progressDialog.setIndeterminate(true);
						} else {
							int progress = (int) ((Math.min(total, max) / max) * 100);
							progressDialog.setIndeterminate(false);
							progressDialog.setProgress(progress);
							progressDialog.setMax(100);
						}
					}
				}
			});

			// Cancelling the dialog cancels the download task.
			Context context = getAttachedContext();
			progressDialog = Dialogs.createProgressDialog(context, new Dialogs.ProgressDialogListener() {

				public void onCancel() {
					AdSdkLogger.logDebug("VRVSDK share - image download canceled.");
					downloadTask.cancel(false);
				}
			}, "Preparing content. Please wait...", "Cancel");

			// The dialog is shown before the task starts, so progress callbacks find it showing.
			progressDialog.show();
			downloadTask.execute();
		}

		@Override
		public void runShareIntent(String service, String text, String url, String imageSdFullPath, String js_callback) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			Intent intent = null;
			if ("text".equalsIgnoreCase(service)) {
				intent = prepareTextShareIntent(text, url, imageSdFullPath);
			} else if("mail".equalsIgnoreCase(service)) {
				intent = prepareEmailShareIntent(text, url, imageSdFullPath);
			} else if("twitter".equalsIgnoreCase(service)) {
				intent = prepareTwitterShareIntent(text, url, imageSdFullPath);
			} else if("facebook".equalsIgnoreCase(service)) {
				intent = prepareFacebookShareIntent(text, url, imageSdFullPath);
			} else {
				if (service != null) {
					runCallbackFunction(errorResult("Service unknown."), js_callback);
					return;
				}
				intent = prepareDefaultShareIntent(text, url, imageSdFullPath);
			}
			// Any exception from startActivity is reported to the page as "Service unavailable."
			// instead of escaping.
			try {
				getWebViewContext().startActivity(intent);
				runCallbackFunction("{\"success\":true}", js_callback);
			} catch (Exception e) {
				runCallbackFunction(errorResult("Service unavailable."), js_callback);
			}
		}

		private Intent prepareDefaultShareIntent(String text, String url, String imageSdFullPath) {
			if (text != null && url != null) {
				text = String.format("%s%n%n%s", text, url);
			}
			else if (text == null) {
				text = url != null ? url : "";
			}
			Intent intent;
			if (isValid(imageSdFullPath)) {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
				intent.setType("image/*");
			} else {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				intent.setType("text/plain");
			}
			return intent;
		}

		/**
		 * With an image, the MMS handlers found for a SENDTO "mms:" intent each get a targeted
		 * ACTION_SEND intent, sorted by label. With three apps A, B and C, C becomes the chooser's
		 * main intent and A and B are added as initial intents. One app gets a direct targeted
		 * intent, and no app gives null.
		 */
		private Intent prepareTextShareIntent(String text, String url, String imageSdFullPath) {
			if (text != null && url != null) {
				text = String.format("%s%n%n%s", text, url);
			}
			else if (text == null) {
				text = url != null ? url : "";
			}
			Intent intent;
			if (isValid(imageSdFullPath)) {
				Intent sendToIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mms:"));
				List<ResolveInfo> activities = getWebViewContext().getPackageManager().queryIntentActivities(sendToIntent, 0 );
				if (activities.size() > 1) {
					List<Intent> intentList = new ArrayList<Intent>();
					Collections.sort(activities, new ResolveInfoLabelComparator());
					for (ResolveInfo info : activities) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
						shareIntent.setType("image/*");
						shareIntent.setPackage(info.activityInfo.packageName);
						intentList.add(shareIntent);
					}
					Intent chooserIntent = intentList.remove(intentList.size() - 1);
					intent = Intent.createChooser(chooserIntent, "Complete action using");
					intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
				} else if (activities.size() == 1) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
					intent.setType("image/*");
					intent.setPackage(activities.get(0).activityInfo.packageName);
				} else {
					intent = null;
				}
			} else {
				// Without an image the text goes through SENDTO "sms:" in the "sms_body" extra.
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
				intent.putExtra("sms_body", text);
			}
			return intent;
		}

		/**
		 * Follows the same pattern as prepareTextShareIntent, but handlers are found through a
		 * "mailto:" URI, and without an image the text is sent as EXTRA_TEXT on SENDTO "mailto:".
		 */
		private Intent prepareEmailShareIntent(String text, String url, String imageSdFullPath) {
			if (text != null && url != null) {
				text = String.format("%s%n%n%s", text, url);
			}
			else if (text == null) {
				text = url != null ? url : "";
			}
			Intent intent;
			if (isValid(imageSdFullPath)) {
				Intent sendToIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				List<ResolveInfo> activities = getWebViewContext().getPackageManager().queryIntentActivities(sendToIntent, 0 );
				if (activities.size() > 1) {
					List<Intent> intentList = new ArrayList<Intent>();
					Collections.sort(activities, new ResolveInfoLabelComparator());
					for (ResolveInfo info : activities) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
						shareIntent.setType("image/*");
						shareIntent.setPackage(info.activityInfo.packageName);
						intentList.add(shareIntent);
					}
					Intent chooserIntent = intentList.remove(intentList.size() - 1);
					intent = Intent.createChooser(chooserIntent, "Complete action using");
					intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
				} else if (activities.size() == 1) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
					intent.setType("image/*");
					intent.setPackage(activities.get(0).activityInfo.packageName);
				} else {
					intent = null;
				}
			} else {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_TEXT, text);
			}
			return intent;
		}

		private Intent prepareTwitterShareIntent(String text, String url, String imageSdFullPath) {
			if (text != null && url != null) {
				text = String.format("%s, %s", text, url);
			}
			else if (text == null) {
				text = url != null ? url : "";
			}
			Intent intent;
			if (isValid(imageSdFullPath)) {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
				intent.setType("image/*");
			} else {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				intent.setType("text/plain");
			}
			boolean found = false;
			List<ResolveInfo> activities = getWebViewContext().getPackageManager().queryIntentActivities(intent, 0 );
			for (ResolveInfo info : activities) {
				if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter.android")) {
					intent.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found) {
				return null;
			}
			return intent;
		}

		/**
		 * Only the URL is shared and the text argument is ignored; a null URL becomes "". Returns
		 * null unless a package starting with "com.facebook.katana" resolves the intent.
		 */
		private Intent prepareFacebookShareIntent(String text, String url, String imageSdFullPath) {
			if (url == null) {
				url = "";
			}
			Intent intent;
			if (isValid(imageSdFullPath)) {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(imageSdFullPath)));
				intent.setType("image/*");
			} else {
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
				intent.setType("text/plain");
			}
			boolean found = false;
			for (ResolveInfo info : getWebViewContext().getPackageManager().queryIntentActivities(intent, 0 )) {
				if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
					intent.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found) {
				return null;
			}
			return intent;
		}

		/**
		 * Schedules a notification with the given text at the specified date
		 * and stores it in the shared preferences.
		 * The callback JavaScript function will be called with params:
		 * success:"[true | false]"
		 */
		@Override
		@JavascriptInterface
		public void scheduleLocalNotification(final String text, final String date, final String js_callback) {
			AdSdkLogger.logDebug("VRVSDK scheduleLocalNotification - text:" + text + ", date:" + date);

			runOnMainThread(new Runnable() {
				public void run() {
					if(!isValid(text)) {
						runCallbackFunction(errorResult("Notification text missing."), js_callback);
					} else {
						Date dateUTC = Utils.parseLocalNotificationDate(date);
						if (dateUTC == null) {
							runCallbackFunction(errorResult("Notification date missing or invalid."), js_callback);
						} else {
							storeLocalNotificationToPref(text, date);
							Utils.scheduleLocalNotification(getWebViewContext(), text, dateUTC);
							runCallbackFunction("{\"success\":true}", js_callback);
						}
					}
				}
			});
		}

		/**
		 * Rewrites the "ad_notifications" entry in the "verveapi" preferences as
		 * {"notifications":[{"notifText":..,"notifDate":..}]}. It keeps only stored entries whose
		 * date parses and lies strictly after now, then appends the new entry.
		 */
		private void storeLocalNotificationToPref(final String text, final String date) {
			JSONArray notifications = new JSONArray();
			SharedPreferences appPrefs = getWebViewContext().getSharedPreferences("verveapi", Context.MODE_PRIVATE);

			//Store everything that is future
			if (appPrefs.contains("ad_notifications")) {
				String adNotifications = appPrefs.getString("ad_notifications", "");

				try {
					Date currentTimestamp = new Date();
					JSONObject jsonObject = new JSONObject(adNotifications);
					JSONArray jsonArray = jsonObject.getJSONArray("notifications");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject notif = jsonArray.getJSONObject(i);
						Date nDate = Utils.parseLocalNotificationDate(notif.getString("notifDate"));
						if (nDate != null && nDate.getTime() > currentTimestamp.getTime()) {
							notifications.put(notif);
						}
					}
				}
				catch (Exception e) {}
			}

			try {
				JSONObject newNotification = new JSONObject();
				newNotification.put("notifText", text);
				newNotification.put("notifDate", date);
				notifications.put(newNotification);

				JSONObject jsonObject = new JSONObject();
				jsonObject.put("notifications", notifications);

				// apply() writes in the background and returns before the data reaches disk.
				appPrefs.edit().putString("ad_notifications", jsonObject.toString()).apply();
			} catch (JSONException e) {}
		}

		@Override
		@JavascriptInterface
		public void setWindowTransparent(final String js_callback) {
			AdSdkLogger.logDebug("VRVSDK setViewTransparent");
			runOnMainThread(new Runnable() {
				public void run() {
					if (adViewRef != null && adViewRef.get() != null) {
						adViewRef.get().setBackgroundTransparent();
					}
					runCallbackFunction("{\"success\":true}", js_callback);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onSubscribeScrollDataListener(final String js_callback) {
			runOnMainThread(new Runnable() {
				public void run() {
					scrollSubscriberCount++;
					runCallbackFunction("{\"success\":true}", js_callback);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onUnsubscribeScrollDataListener(final String js_callback) {
			runOnMainThread(new Runnable() {
				public void run() {
					scrollSubscriberCount--;
					runCallbackFunction("{\"success\":true}", js_callback);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void sendScrollDataEvent(final String jsonObject) {
			runOnMainThread(new Runnable() {
				public void run() {
					runListenerFunction(jsonObject);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void getMediaPlaybackRequiresUserAction(final String js_callback) {
			runOnMainThread(new Runnable() {
				public void run() {
					if (adViewRef != null && adViewRef.get() != null) {
						boolean result = adViewRef.get().getMediaPlaybackRequiresUserAction();
						if (result) {
							runCallbackFunction("{\"success\":true,\"result\":true}", js_callback);
						} else {
							runCallbackFunction("{\"success\":true,\"result\":false}", js_callback);
						}
					} else {
						errorResult("No instance of adView");
					}
				}
			});
		}

		@Override 
		@JavascriptInterface
		public void setTouchIgnoreZones(final String zones, final String js_callback) {
			runOnMainThread(new Runnable() {
				public void run() {
					if (adViewRef != null && adViewRef.get() != null) {
						try {
							adViewRef.get().setTouchIgnoreZones(parseTouchZones(zones));
							runCallbackFunction("{\"success\":true,\"result\":true}", js_callback);
						} catch (JSONException e) {
							adViewRef.get().setTouchIgnoreZones(new ArrayList<AdTouchZone>());
							runCallbackFunction(String.format("{\"success\":false,\"error\":\"%s\", \"result\":false}", e.getMessage()), js_callback);
						}
					} else {
						errorResult("No instance of adView");
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void unsubscribeDeviceAttributesListener(final String js_callback) {
			runOnMainThread(new Runnable() {
				public void run() {
					runCallbackFunction("{\"success\":true}", js_callback);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void subscribeDeviceAttributesListener(final String js_callback) {
			runOnMainThread(new Runnable() {
				public void run() {
					runCallbackFunction("{\"success\":true}", js_callback);
				}
			});
			volumeObserver.start(getWebViewContext(), MEDIA_STREAM_TYPE, new AudioVolumeObserverHelper.onAudioVolumeChanged() {
				public void onVolumeChanged(int type, final float volume) {
					runOnMainThread(new Runnable() {
						public void run() {
							// Each change is pushed as a single-quoted string. Locale.US keeps a
							// decimal point, so a volume of 0.5 gives {"volume": 0.50} in every
							// device locale.
							webView.loadUrl(
									String.format("javascript:vrvsdk.executeDeviceAttributesListener('%s');",
											String.format(Locale.US, "{\"volume\": %.02f}", volume)
													.replace('\t', ' ').replace('\n', ' ')));
						}
					});
				}
			});
		}

		@Override
		@JavascriptInterface
		public void getDeviceAttributes(final String js_callback) {
			runOnMainThread(new Runnable() {
				public void run() {
					try {
						float volume = AudioVolumeObserverHelper.getMediaVolume(getWebViewContext(), MEDIA_STREAM_TYPE);
						runCallbackFunction(
								String.format(
										Locale.US, "{\"success\": true,\"deviceAttributes\": {\"volume\": %.02f}}", volume),
								js_callback);
					} catch (AudioVolumeObserverHelper.AudioVolumeException e) {
						runCallbackFunction(
								errorResult(e.getErrorString()),
								js_callback);
					}
				}
			});
		}

		//=========================================================================================
		// Private Classes
		//=========================================================================================

		private class ResolveInfoLabelComparator implements java.util.Comparator {
			/**
			 * Raw Comparator, so both arguments are cast to ResolveInfo.
			 */
			public int compare(final Object arg1, final Object arg2) {
				return compareLabels((ResolveInfo) arg1, (ResolveInfo) arg2);
			}
			/**
			 * Orders apps by visible label ignoring case, e.g. "Messages" before "signal"; labels
			 * are loaded again on each comparison.
			 */
			public int compareLabels(final ResolveInfo r1, final ResolveInfo r2) {
				PackageManager pm = getWebViewContext().getPackageManager();
				return r1.loadLabel(pm).toString().compareToIgnoreCase(r2.loadLabel(pm).toString());
			}
		}
	}

	/**
	 * Stops the observer started by subscribeDeviceAttributesListener.
	 */
	public void destroyAudioVolumeObserver() {
		volumeObserver.stop(getWebViewContext());
	}

	/**
	 * Registers the proxy on the WebView passed in, under JS_INTERFACE_NAME.
	 */
	public void initJavascriptInterface(final AdWebView webView) {
		webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
	}

	/**
	 * post() always queues the runnable, even when called on the main thread, so the work runs
	 * after the current call returns.
	 */
	private void runOnMainThread(final Runnable runnable) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(runnable);
	}

	/**
	 * Expects a JSON array of objects, each with int x, y, width and height. A missing key or
	 * non-array input throws JSONException before any zone is applied; "[]" gives an empty list.
	 */
	private List<AdTouchZone> parseTouchZones(final String jsonRaw) throws JSONException {
		List<AdTouchZone> zones = new ArrayList<AdTouchZone>();
		JSONArray array = new JSONArray(jsonRaw);
		for (int i = 0; i < array.length(); i++) {
			JSONObject zone = array.getJSONObject(i);
			Point location = new Point(zone.getInt("x") ,zone.getInt("y"));
			Size size = new Size(zone.getInt("width") ,zone.getInt("height"));
			zones.add(new AdTouchZone(location, size));
		}
		return zones;
	}

	/**
	 * Goes through jsInterface, so the event takes the same main-thread hop and subscriber check
	 * as one sent by the page.
	 */
	public void onScrollData(final Point scrollFrameOrigin, final Size scrollFrameSize, final Size contentSize, final Point offset,
							 final Point adFrameOrigin, final Size adFrameSize, final boolean insideInteractionView) {
		jsInterface.sendScrollDataEvent(
				buildScrollDataJson(scrollFrameOrigin, scrollFrameSize, contentSize, offset, adFrameOrigin, adFrameSize, insideInteractionView)
		);
	}

	//========================================================================================
	// Private helpers
	//========================================================================================

	private String buildScrollDataJson(
			final Point windowOrigin, final Size windowSize, final Size scrollViewSize, final Point scrollViewOffset,
			final Point adViewOrigin, final Size adViewSize, final boolean strictMaskTouches) {
		// Builds the JSON by hand: scrollView.frame from the window origin and size, then
		// contentSize, then offset, followed by an adView.frame object.
		StringBuilder json = new StringBuilder();
		json.append("{\n")
			.append("\"scrollView\": {\n")
				.append("\"frame\": {\n")
					.append("\"x\":").append(windowOrigin.x).append(",\n")
					.append("\"y\":").append(windowOrigin.y).append(",\n")
					.append("\"width\":").append(windowSize.getWidth()).append(",\n")
					.append("\"height\":").append(windowSize.getHeight()).append("},\n")
					.append("\"contentSize\": {\n")
						.append("\"width\":").append(scrollViewSize.getWidth()).append(",\n")
						.append("\"height\":").append(scrollViewSize.getHeight()).append("},\n")
					.append("\"offset\": {\n")
						.append("\"x\":").append(scrollViewOffset.x).append(",\n")
						.append("\"y\":").append(scrollViewOffset.y).append("}\n")
			.append("}");
			// When strictMaskTouches is false and either ad origin or size is null, the ad frame
			// is sent as all zeros.
			if (!strictMaskTouches && (adViewOrigin == null || adViewSize == null)) {
				json.append(",\"adView\": {\n")
					.append("\"frame\": {\n")
						.append("\"x\":0,\n")
						.append("\"y\":0,\n")
						.append("\"width\":0,\n")
						.append("\"height\":0}\n")
				.append("}\n");
			} else {
				json.append(",\"adView\": {\n")
					.append("\"frame\": {\n")
						  .append("\"x\":").append(adViewOrigin.x).append(",\n")
						  .append("\"y\":").append(adViewOrigin.y).append(",\n")
						  .append("\"width\":").append(adViewSize.getWidth()).append(",\n")
						  .append("\"height\":").append(adViewSize.getHeight()).append("}\n")
				.append("}\n");
			}
			json.append("}");
			return json.toString();
	}

	//----------------------------------------------------------------------------------------
	// Receiver holding a pending share request until the storage permission result arrives
	//----------------------------------------------------------------------------------------

	abstract class ShareRequestReceiver extends DownloadPermissionReceiver {

		/**
		 * Each setter overwrites the pending value, so a second share before the permission result
		 * replaces the first request's data.
		 */
		public void setService(final String service) {
			this.service = service;
		}
		
		public void setText(final String text) {
			this.text = text;
		}
		
		public void setImageUrl(final String imageUrl) {
			this.imageUrl = imageUrl;
		}
		
		public void setJsCallback(final String js_callback) {
			this.jsCallback = js_callback;
		}
		/**
		 * Pending share arguments, written by share() before the permission request is made.
		 */
		protected String service;
		protected String text;
		protected String imageUrl;
		protected String jsCallback;
	}
}
