/*
 * Hosts one retained web view that shows whatever the host activity picks: comments HTML loaded
 * under a localhost base URL, a plain URL, a display-block URL whose macros are filled in after an
 * asynchronous ad-tracking lookup, or inline live-streaming HTML. Because the instance is
 * retained, the view is built once, reused each time the fragment's view is recreated, and loaded
 * once by onVStart. Back and forward use the web view's own history, or for comments a custom URL
 * list with an index. Both kinds of history drive the host's buttons through refreshMenuButtons. A
 * web view client sends non-http links to other apps and records history, while a chrome client
 * answers geolocation, database-quota and file-chooser requests, whose results return through
 * onVActivityResult.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.CustomWebView;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.ShareManager;
import com.garrotor.droid.journalcourier.v2.BrowserActivity;
import com.garrotor.droid.journalcourier.v2.CommentsActivity;
import com.garrotor.droid.journalcourier.v2.GetLimitedAdTrackingTask;
import com.garrotor.droid.journalcourier.v2.LiveStreamingActivity;
import com.garrotor.droid.journalcourier.v2.NavigationActivity;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.ArrayList;

import si.garratia.inuit.android.ui.webvideo.VideoWebChromeClient;
import si.garratia.inuit.android.ui.webvideo.VideoWebView;
import si.garratia.inuit.android.ui.webvideo.VideoWebViewClient;

@SuppressWarnings("unused")
public class StaticLinkFragment extends VerveFragment {

	// fields

	private View retainedView;
	/**
	 * Set in onVCreateView from whether the view had to be built, and cleared by onVStart, so the
	 * first load happens only for a newly built web view.
	 */
	private boolean firstTime = true;
	private ImageButton buttonLinkBack;
	private ImageButton buttonLinkForward;
	/**
	 * 8 * 1024 * 1024 = 8,388,608 bytes. This sets the app cache maximum and is also the quota
	 * granted whenever a web database exceeds its quota.
	 */
	private static final int HTML5_CACHE_SIZE = 8 * 1024 * 1024; // 8mb
	private CustomWebView webView;
	private View progressContainer;
	private View contentContainer;
	/**
	 * Starts true so that the first setContentShown(false) in onVStart really swaps in the
	 * progress view.
	 */
	private boolean contentShown = true;
	private static final int FILE_CHOOSER_RESULTCODE = 1329;
	/**
	 * Base URL and history URL for the comments HTML. Navigations that reach it are answered by
	 * reloading localhostHtml.
	 */
	private static final String LOCALHOST_URL = "http://localhost/index.html";
	@SuppressWarnings("FieldCanBeLocal")
	private static final String LIVE_STREAMING_CONTENT = "StaticLinkFragment.LiveStreaming";
    private String localhostHtml = null;
    /**
     * Set only for a CommentsActivity host. It switches back and forward from the web view history
     * to historyArray and currentHistoryIndex.
     */
    private boolean useCustomHistory = false;
    private ArrayList<String> historyArray = new ArrayList<>();
    /**
     * Index of the current entry in historyArray, or -1 when the list is empty.
     */
    private int currentHistoryIndex = -1;
    /**
     * In iframe-stream mode, counts navigations away from the inline HTML. A value of -1 means the
     * inline page itself is showing.
     */
    private int historyCounter = -1;
    private boolean isIframeStrem = false;
    private String liveStreamingContent;
	/**
	 * Pending chooser callbacks, at most one of each kind. Each stays non-null from the chooser
	 * request until onVActivityResult answers it.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageLolipop;


	// fragment factory

	public static StaticLinkFragment createLiveStreamingFragment(Context context, String streamingContent) {

		// The streaming HTML travels in the argument Bundle, which onVCreate reads back, so it
		// survives recreation.
		StaticLinkFragment fragment = new StaticLinkFragment();

		Bundle arg = new Bundle();
		arg.putString(LIVE_STREAMING_CONTENT, streamingContent);
		fragment.setArguments(arg);

		return fragment;
	}


	// lifecycle

    @Override
    public void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);

	    Bundle args = getArguments();

	    if(args != null)
		    liveStreamingContent = args.getString(LIVE_STREAMING_CONTENT);

	    // Retaining the instance keeps retainedView and webView across configuration changes,
	    // which is why onVCreateView can hand back the same view.
	    setRetainInstance(true);
    }

	@Override
	public View onVCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// check first time

		firstTime = (retainedView == null);
		// Only the first creation builds the layout and web view. Later calls return the retained
		// view, which onVDestroyView has detached from its old parent.
		if (firstTime) {
			// No parent is passed because this view must be re-attachable to each new container.
			retainedView = inflater.inflate(R.layout.staticlink_screen, null);
			progressContainer = retainedView.findViewById(R.id.progressContainer);
			contentContainer = retainedView.findViewById(R.id.contentContainer);

			FrameLayout webViewContainer = (FrameLayout) retainedView.findViewById(R.id.webview_placeholder);
			webView = new CustomWebView(getActivity());
			webView.setWebViewClient(new BrowserWebViewClient());
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webView.setBackgroundColor(Color.WHITE);

			// set webkit javascript settings
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setAllowFileAccess(true);

			// enable zooming over web
			configureZoom();

			// html5 capability
			configureHTML5capability();

			webViewContainer.addView(webView);

			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.requestFocus(View.FOCUS_DOWN);
		}

		// retrieve the back and forward buttons from the hosting activity

		if (getActivity() instanceof CommentsActivity) {
			// The host must be one of these four activity types, because every other host reaches
			// the NavigationActivity cast below.
			buttonLinkBack = (ImageButton) ((CommentsActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_back);
			buttonLinkForward = (ImageButton) ((CommentsActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_forward);
		} else if (getActivity() instanceof BrowserActivity) {
			buttonLinkBack = (ImageButton) ((BrowserActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_back);
			buttonLinkForward = (ImageButton) ((BrowserActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_forward);
		} else if (getActivity() instanceof LiveStreamingActivity) {
			buttonLinkBack = (ImageButton) ((LiveStreamingActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_back);
			buttonLinkForward = (ImageButton) ((LiveStreamingActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_forward);
		} else {
			buttonLinkBack = (ImageButton) ((NavigationActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_back);
			buttonLinkForward = (ImageButton) ((NavigationActivity) getActivity()).getLinkButtonsContainer().findViewById(R.id.button_link_forward);
		}

		// Listeners are attached on every view creation and removed again in onVDestroyView.
		if (buttonLinkBack != null) {
			buttonLinkBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When navigation is not possible, the buttons are only re-synced, so a stale
					// enabled state corrects itself.
					if (canGoBack()) {
						goBack();
					}
					else {
						refreshMenuButtons();
					}
				}
			});
		}

		if (buttonLinkForward != null) {
			buttonLinkForward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (canGoForward()) {
						goForward();
					}
					else {
						refreshMenuButtons();
					}
				}
			});
		}

		refreshMenuButtons();

		return retainedView;
	}

	/**
	 * Cross-fades between the progress and content containers. It does nothing when the state
	 * already matches, so repeated calls from onPageFinished don't restart the animations.
	 */
	private void setContentShown(boolean shown) {
		if (contentShown != shown) {
			contentShown = shown;
			if (shown) {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
				progressContainer.setVisibility(View.GONE);
				contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
				contentContainer.setVisibility(View.VISIBLE);
			} else {
				progressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_in));
				progressContainer.setVisibility(View.VISIBLE);
				contentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fast_fade_out));
				contentContainer.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public void onVStart() {
	    super.onVStart();

	    // A retained view that is reused keeps its page, so nothing is reloaded on later starts.
	    if(firstTime) {
		    firstTime = false;

		    setContentShown(false);

		    if(getActivity() instanceof CommentsActivity) {
			    // show the comments html provided by the activity
			    localhostHtml = ((CommentsActivity) getActivity()).getCommentsHtml();
			    useCustomHistory = true;
			    // The custom history starts with the localhost entry at index 0.
			    addHistoryItem(LOCALHOST_URL);
			    // Passing LOCALHOST_URL as the history URL makes this page's history entry match
			    // the LOCALHOST_URL checks in onPageStarted.
			    webView.loadDataWithBaseURL(LOCALHOST_URL, localhostHtml, "text/html", "utf-8", LOCALHOST_URL);
		    }
		    else if(getActivity() instanceof BrowserActivity) {
			    String url = ((BrowserActivity) getActivity()).getUrl();
			    webView.loadUrl(url);
		    }
		    else if(getActivity() instanceof NavigationActivity && TextUtils.isEmpty(liveStreamingContent)) {
			    DisplayBlock displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
			    final String url = removeStaticLinkDisplaySuffix(getActivity(), displayBlock.getXmlUrl());

			    // The load waits for the asynchronous ad-tracking task, because macro expansion
			    // needs its flag. The progress view stays up until the page finishes.
			    new GetLimitedAdTrackingTask(getActivity(), new GetLimitedAdTrackingTask.LimitedAdTrackingCallback() {
				    @Override
				    public void onSuccess(boolean limitedAdTrackingEnabled) {
					    webView.loadUrl(replaceStaticLinkMacros(url, limitedAdTrackingEnabled));
				    }
			    }).execute();
		    }
		    else if(getActivity() instanceof LiveStreamingActivity && TextUtils.isEmpty(liveStreamingContent)) {
			    // A LiveStreamingActivity host takes its display block from the application's CAPI
			    // object, not from the activity.
			    DisplayBlock displayBlock = VerveApplication.getInstance().getCAPI().getLiveStreamingDisplayBlock();
			    final String url = removeStaticLinkDisplaySuffix(getActivity(), displayBlock.getXmlUrl());

			    new GetLimitedAdTrackingTask(getActivity(), new GetLimitedAdTrackingTask.LimitedAdTrackingCallback() {
				    @Override
				    public void onSuccess(boolean limitedAdTrackingEnabled) {
					    webView.loadUrl(replaceStaticLinkMacros(url, limitedAdTrackingEnabled));
				    }
			    }).execute();

		    }
		    else if (!TextUtils.isEmpty(liveStreamingContent)) {
		        // Switches on historyCounter tracking, which canGoBack and goBack use to return to
		        // the inline HTML.
		        isIframeStrem = true;
			    // Inline HTML is loaded with no history URL.
			    webView.loadDataWithBaseURL(getString(R.string.template_base_url), liveStreamingContent, "text/html", "utf-8", null);
		    }
	    }
    }

    @Override
    public void onVResume() {
        super.onVResume();

	    // The static link is reported on every resume, unlike the page load, which happens once.
	    if(getActivity() instanceof NavigationActivity && TextUtils.isEmpty(liveStreamingContent)) {
		    DisplayBlock displayBlock = ((NavigationActivity) getActivity()).getContentFragmentDisplayBlock();
		    String url = removeStaticLinkDisplaySuffix(getActivity(), displayBlock.getXmlUrl());
		    VerveApplication.getInstance().getCAPI().reportStaticLinking(displayBlock, null, url, ((NavigationActivity) getActivity()).getVisibleBreakingNewsBarDisplayBlock());
	    }
	    else if(!TextUtils.isEmpty(liveStreamingContent)) {
	    }

	    // webView is null only if onVCreateView has not run. The guard lets these lifecycle calls
	    // be skipped safely in that case.
	    if (webView != null) {
		    webView.onActivityResume();
	    }
    }

    @Override
    public void onVPause() {
        super.onVPause();

	    if (webView != null) {
		    webView.onActivityPause(true);
	    }
    }

    @Override
    public void onVDestroyView() {
        super.onVDestroyView();

        // A view cannot have two parents, so the retained view is detached here so the next
        // onVCreateView can return it into a new container.
        if(retainedView != null && retainedView.getParent() != null) {
		    ((ViewGroup) retainedView.getParent()).removeView(retainedView);
	    }

        if (buttonLinkBack != null && buttonLinkForward != null) {
            buttonLinkBack.setOnClickListener(null);
            buttonLinkForward.setOnClickListener(null);
        }
    }

    @Override
    public void onVDestroy() {
        super.onVDestroy();

	    // Dropping the reference makes any later onVCreateView on this instance build a fresh view
	    // and web view.
	    retainedView = null;

	    if (webView != null) {
		    webView.onActivityDestroy();
	    }
    }

	@Override
	public Object onGetSystemService(String name) {
		// Returns the web view's service when it supplies one, otherwise null.
		if (webView != null) {
			Object service = webView.onActivityGetSystemService(name);
			if (service != null) { return service; }
		}

		return null;
	}

    private class BrowserWebViewClient extends VideoWebViewClient {
        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            super.onPageStarted(view, pageUrl, favicon); 
            // In comments mode, reaching LOCALHOST_URL from a later entry cuts the history back to
            // one entry and reloads the stored HTML. For example, with [L, a, b] at index 2, a
            // start at L leaves [L] at index 0.
            if(getActivity() != null && getActivity() instanceof CommentsActivity) { 
            	if(pageUrl.equals(LOCALHOST_URL)) {
                	if(currentHistoryIndex > 0) {
            			webView.stopLoading();
            			clearHistory();
            			addHistoryItem(LOCALHOST_URL);
        				webView.loadDataWithBaseURL(LOCALHOST_URL, localhostHtml, "text/html", "utf-8", LOCALHOST_URL);
                	}
            	}
            } 
        }
    	
        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            super.onPageFinished(view, pageUrl);

            if(getActivity() != null) {
            	// Because && binds tighter than ||, the "/complete/" test applies only to the last
            	// prefix. Any of these pages resets history and reloads the comments HTML instead
            	// of being shown.
            	if(getActivity() instanceof CommentsActivity && 
            			(pageUrl.startsWith("https://m.facebook.com/plugins/login_success.php?") ||
	            		pageUrl.startsWith("https://m.facebook.com/plugins/close_popup.php?") ||	
 	           			pageUrl.startsWith("http://disqus.com/next/login-success/") ||
 	           			pageUrl.startsWith("http://disqus.com/_ax/") && pageUrl.contains("/complete/"))) { 
 	            	clearHistory();
 	            	addHistoryItem(LOCALHOST_URL);
 	            	webView.loadDataWithBaseURL(LOCALHOST_URL, localhostHtml, "text/html", "utf-8", LOCALHOST_URL);
 	            } else {
	            	// Every other finished page hides the progress view and re-syncs the buttons.
	            	setContentShown(true);
	            	refreshMenuButtons();
	            }
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Returning false lets the web view load the URL. Returning true means the link was
        	// handed to another app.
        	boolean processed = false;
        	
	        // Each navigation request in iframe mode raises the counter, so the first link moves
	        // it from -1 to 0 and enables back.
	        if(isIframeStrem)
		        historyCounter ++;

	        if (!TextUtils.isEmpty(url)) {
		        if (url.startsWith("pinterest://")) {
			        url = url.replace("pinterest://", "http://");
		        }
	        }

        	Uri urlUri;
        	
        	try {
        		// A URL that cannot be parsed is still recorded and left to the web view.
        		urlUri = Uri.parse(url);
        	}
        	catch(IllegalArgumentException ex) {
    			addHistoryItem(url);
    			return processed;
        	}

        	// Relative URIs and http/https schemes stay in the web view. Because the checks use
        	// startsWith, the "sms" test also matches "smsto".
        	if(!urlUri.isRelative() && !urlUri.getScheme().startsWith("http")) {
        		if(urlUri.getScheme().startsWith("tel")) {
	            	ShareManager.getInstance().openDialer(url, getActivity());
        		}
        		else if(urlUri.getScheme().startsWith("sms") || urlUri.getScheme().startsWith("smsto")) {
	            	ShareManager.getInstance().openSMSApp(url, getActivity());
        		}
	            else {
	        		ShareManager.getInstance().openBrowser(url, getActivity());
	            }
	            
	            processed = true;
        	}
        	else {
        		// Records the URL for the custom history, which does nothing outside comments
        		// mode, and lets the web view load it.
        		addHistoryItem(url);
        	}
        	   
	        return processed;
        }
    }
	
    private class ExWebChromeClient extends VideoWebChromeClient {
        public ExWebChromeClient(VideoWebView view) {
            super(view);
        }

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			Activity activity = getActivity();
			// With no activity there is nowhere to show a dialog, so access is denied at once.
			if (activity == null) {
				callback.invoke(origin, false, false);
				return;
			}

			new AlertDialog.Builder(activity)
					.setTitle(origin)
					.setMessage("This page would like to use your current location.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A false retain flag means the choice is not remembered, so the page
							// is asked again next time.
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
		}
		
        @Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(HTML5_CACHE_SIZE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
	    }

	    // delegates to the three-argument variant with an empty capture value
	    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		    openFileChooser(uploadMsg, acceptType, "");
	    }

	    // single-file chooser callback
		@Override
		@SuppressWarnings("SameParameterValue")
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
		{
			// A request that arrives while one is already pending is ignored, and the first
			// callback waits for onVActivityResult.
			if (uploadMessage == null) {
				uploadMessage = uploadMsg;
				openFilePicker(acceptType);
			}
		}

		// multi-file chooser callback
			@Override
			public boolean onShowFileChooser(
					WebView webView, ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {

				// Returning true tells the web view this code will answer the callback. Only the
				// first accept type is passed to the picker.
				if (uploadMessageLolipop == null) {
					uploadMessageLolipop = filePathCallback;
					openFilePicker(fileChooserParams.getAcceptTypes()[0]);
				}

				return true;
			}
    }
	
    @SuppressLint("NewApi")
	private void configureZoom() {
		// enable zooming over site
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		// On SDK 11 and later, pinch zoom is enabled without the on-screen zoom controls, and
		// older devices get no zoom.
		if(Build.VERSION.SDK_INT >= 11) {
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
		} else {
			webSettings.setBuiltInZoomControls(false);
		}
	}
	
	private void configureHTML5capability() {
		Context context = VerveApplication.getInstance().getApplicationContext();
		String pkgName = VerveApplication.getInstance().getPackageName();
		
		// set web settings
		WebSettings webSettings = webView.getSettings();
		webSettings.setDatabaseEnabled(true);
		// The database path is built from the package name under the app's data directory.
		String databasePath = "/data/data/" + pkgName + "/app_database";
		webSettings.setDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true);

		webSettings.setAppCacheMaxSize(HTML5_CACHE_SIZE);
		webSettings.setAppCachePath(context.getCacheDir().getPath());
		webSettings.setAppCacheEnabled(true);
		
		// chrome client handles geolocation, database quota and file chooser requests
		webView.setWebChromeClient(new ExWebChromeClient(webView));
	}

	@Override
	public void onVActivityResult(int requestCode, int resultCode, Intent data) {
		// Only one pending callback is answered per result, and the single-file one is checked
		// first.
		if (requestCode == FILE_CHOOSER_RESULTCODE) {
			if (uploadMessage != null) {
				// A cancelled or failed pick delivers null, which releases the page's chooser.
				Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
				uploadMessage.onReceiveValue(result);
				uploadMessage = null;
			}
			else if (uploadMessageLolipop != null) {
				String dataString = null;
				if(data != null) {
					dataString = data.getDataString();
				}

				Uri[] results = null;
				// Only the intent's data URI is read, so the result holds at most one URI, or null
				// when there is none.
				if (dataString != null) {
					results = new Uri[] { Uri.parse(dataString) };
				}

				uploadMessageLolipop.onReceiveValue(results);
				// Clearing the callback allows the next chooser request to be accepted.
				uploadMessageLolipop = null;
			}
		}
	}

	private void openFilePicker(String acceptType) {
		String type = TextUtils.isEmpty(acceptType) ? "*/*" : acceptType;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType(type);
		startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.select_file)), FILE_CHOOSER_RESULTCODE);
	}
	
    /**
     * Moves one step forward, drops every entry from the new index to the end, then appends the
     * URL. For example, [L, a, b] at index 1 plus c gives [L, a, c] at index 2. Removal runs from
     * the end so earlier indices don't shift.
     */
    private void addHistoryItem(String itemUrl) {
    	if(useCustomHistory) {
        	currentHistoryIndex ++;
        	int listSize = historyArray.size();

        	if(currentHistoryIndex != listSize)
        		for(int x = listSize-1; x >= currentHistoryIndex; x--) {
        			Logger.logDebug("remove item from history list - pos:" + x);
        			historyArray.remove(x);
        		}        	
        	
			Logger.logDebug("add the new item to history list - pos:" + currentHistoryIndex + " url:" + itemUrl);

				historyArray.add(itemUrl);
        	refreshMenuButtons();
    	}
    }
    
    /**
     * The custom counters reset only in custom mode, but the web view history is always cleared
     * and the buttons re-synced.
     */
    private void clearHistory() {
    	if(useCustomHistory) {
        	historyArray.clear();
        	currentHistoryIndex = -1;
        	historyCounter = -1;
    	}
    	
    	webView.clearHistory();
    	
    	refreshMenuButtons();
    }
    
    private boolean canGoBack() {
    	boolean canGoBack = false;

	    // In iframe mode, back is offered only after at least one navigation, when historyCounter
	    // is 0 or more.
	    if(!isIframeStrem || historyCounter > -1) {
		    if(useCustomHistory) {
			    if(currentHistoryIndex > 0)
				    canGoBack = true;
		    }
		    else
			    canGoBack = webView.canGoBack();
	    }

    	return canGoBack;
    }
    
    private boolean canGoForward() {
    	boolean canGoForward;
    	
    	if(useCustomHistory) {
    		// For example, a size of 3 at index 1 gives 2 < 3, so forward is possible.
    		canGoForward = (currentHistoryIndex + 1 < historyArray.size());
    	}
    	else {
    		canGoForward = webView.canGoForward();
    	}
    	
    	return canGoForward;
    }
    
    private void goForward() {
	    if(isIframeStrem)
		    historyCounter ++;

    	if(useCustomHistory) {
    		currentHistoryIndex ++;
    		String newUrl = historyArray.get(currentHistoryIndex);
    		
    		// Localhost entries reload the stored comments HTML instead of loading the URL.
    		if(newUrl.equals(LOCALHOST_URL)) {
    			Logger.logDebug("goBack to pos:" + currentHistoryIndex + " - show localhost html");
				webView.loadDataWithBaseURL(LOCALHOST_URL, localhostHtml, "text/html", "utf-8", LOCALHOST_URL);
    		}
    		else {
    			Logger.logDebug("goForward to pos:" + currentHistoryIndex + " url:" + newUrl);
    			webView.loadUrl(newUrl);
    		}
    	}
    	else {
    		webView.goForward();
    	}
    }
        
    private void goBack() {
	    // The counter is lowered before the check below, so going back from 0 reaches -1 and
	    // reloads the inline stream HTML with a cleared history.
	    if(isIframeStrem)
		    historyCounter --;

    	if(useCustomHistory) {
    		currentHistoryIndex --;
    		String newUrl = historyArray.get(currentHistoryIndex);
    		
    		if(newUrl.equals(LOCALHOST_URL)) {
    			Logger.logDebug("goBack to pos:" + currentHistoryIndex + " - show localhost html");
				webView.loadDataWithBaseURL(LOCALHOST_URL, localhostHtml, "text/html", "utf-8", LOCALHOST_URL);
    		}
    		else {
    			Logger.logDebug("goBack to pos:" + currentHistoryIndex + " url:" + newUrl);
    			webView.loadUrl(newUrl);
    		}
    	}
	    else if(isIframeStrem && historyCounter == -1) {
		    clearHistory();
		    webView.loadDataWithBaseURL(getString(R.string.template_base_url), liveStreamingContent, "text/html", "utf-8", null);
		}
		else {
    		webView.goBack();
    	}
    }
    
	/**
	 * Returns true when the key press was used to go back, and false to leave it to the caller.
	 */
	public boolean onBackKeyPressed() {
		boolean goBackOverHistory = false;

		if (canGoBack()) {
			goBack();
			goBackOverHistory = true;
		}
		
		return goBackOverHistory;
	}

	private void refreshMenuButtons() {
		if (buttonLinkBack != null) {
			buttonLinkBack.setEnabled(canGoBack());
		}
		if (buttonLinkForward != null) {
			buttonLinkForward.setEnabled(canGoForward());
		}
	}
	
	/**
	 * Only the URL is lower-cased, so the suffix from resources must already be lower-case to
	 * match. An empty URL is returned unchanged.
	 */
	public String removeStaticLinkDisplaySuffix(Context context, String url) {
        String sStaticLinkDisplaySuffix = context.getString(R.string.static_link_url_display_suffix);

        if (!url.isEmpty()) {
			if (url.toLowerCase().endsWith(sStaticLinkDisplaySuffix)) {
                url = VerveUtils.removeStaticLinkSuffix(url, sStaticLinkDisplaySuffix);
            }
        }
        
        return url;
	}
	
	/**
	 * _LAT_, _LON_ and _ACC_ are replaced with the last known location, for example latitude 46.05
	 * becomes "46.05". With no location they are replaced with empty strings, and the device-info
	 * macros are expanded afterwards.
	 */
	public String replaceStaticLinkMacros(String url, boolean limitedAdTracking) {
        if (!url.isEmpty()) {
            String latitude = "";
            String longitude = "";
    	    String accuracy = "";
    	    Location location = VerveApplication.getInstance().getLastLocation();
    	    if (location != null) {
    	    	latitude = String.valueOf(location.getLatitude());
    	    	longitude = String.valueOf(location.getLongitude());
    	        accuracy = String.valueOf(location.getAccuracy());
    	    }
    	    url = url.replace("_LAT_", latitude);
    	    url = url.replace("_LON_", longitude);
    	    url = url.replace("_ACC_", accuracy);
            
    	    url = VerveUtils.expandDeviceInfoMacros(url, limitedAdTracking);
        }
		
        return url;
	}
}
