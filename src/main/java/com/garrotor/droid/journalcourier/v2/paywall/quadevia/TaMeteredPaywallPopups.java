/*
 * Full-screen activity that shows paywall pages in a centered WebView popup. It is driven by
 * intents carrying "URL" and "closeEnabled", or "killPopup" to close it, and onNewIntent reuses a
 * running instance. Each page load shows a progress dialog and starts a 30-second timeout thread;
 * onPageFinished stops the timeout and sizes the popup from the x_px/y_px values computed in
 * windowSetup. URLs starting with "local" are commands relayed to TaMeteredPaywall, and "xhttp"
 * URLs open in an external browser. The static killed flag gates almost every method. closeEnabled
 * decides whether the popup can simply be dismissed or must ask for exit confirmation.
 */
package com.garrotor.droid.journalcourier.v2.paywall.quadevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quadevia.paywall.TaMeteredPaywall;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.Hashtable;

public class TaMeteredPaywallPopups extends Activity implements View.OnTouchListener {
    /**
     * Read from each intent. When false, the popup is modal and dims what is behind it, the
     * progress dialog cannot be cancelled, and close or back asks "Exit?".
     */
    protected boolean closeEnabled;
	protected WebView myWebView;
	ProgressDialog myProgressDialog;
	ImageButton closeButton;
	/**
	 * Static, so it is shared by every instance. It is set by a killPopup intent and reset on each
	 * onCreate and onNewIntent.
	 */
	static boolean killed;
	View myView;
	double squareSize;
	String url;
    /**
     * Popup width and height in pixels, computed in windowSetup and applied in onPageFinished.
     */
    float x_px = 0;
    float y_px = 0;
	/**
	 * Static, so at most one timeout is tracked. It is interrupted on each new page start, on page
	 * finish and on a new intent.
	 */
	static Thread timeoutThread = null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);
        // Reset first because the static flag may still be true from an earlier kill.
        killed = false;
        VerveApplication.getInstance().setBackgroundForExternalActivity();
        Logger.logDebug("quadevia - popup displayed");

		// A kill intent finishes without any setup, so this instance never gets a WebView.
		if (this.getIntent().getBooleanExtra("killPopup", false)){
			killed = true;
			finish();
		}
		else{
			url = getIntent().getStringExtra("URL");
			closeEnabled = getIntent().getBooleanExtra("closeEnabled", false);
			// Order matters: windowSetup sets the content view that webviewSetup looks up,
			// popupSetup hides the container until the page finishes, and loading comes last.
			windowSetup();
			webviewSetup();
			popupSetup(true);
			loadUrl(url);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onBackPressed()
    {
    	// super is never called, so back never closes the popup directly. With closeEnabled it
    	// does nothing; otherwise it asks for exit confirmation.
    	if (!closeEnabled){
    		//exit app...
    		if (!killed){ ta_showExitConfirm();}
    	}
    }

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Dismissing here keeps the dialog from outliving its activity window.
		if (myProgressDialog != null){
			myProgressDialog.dismiss();	
		}
		//If paywall is enabled, notify the callbacks that the popup was closed
		if (TaMeteredPaywall.getInstance().getEnablePaywall()){TaMeteredPaywall.getInstance().callbacks.ta_onClosePaywall(); }	
	}

	@Override
	public void onNewIntent(final Intent intent) {
		// Stops the current load and its timeout before the new intent is handled, so the old page
		// cannot finish or time out the new one.
		myWebView.stopLoading();
		if (timeoutThread!=null){timeoutThread.interrupt();}
		killed = false;
		if (intent.getBooleanExtra("killPopup", false)){
			killed = true;
			finish();
		}
		else{
			url = intent.getStringExtra("URL");
			closeEnabled = intent.getBooleanExtra("closeEnabled", false);
			// Passing false keeps an already visible container at its size instead of hiding it
			// again.
			popupSetup(false);
			loadUrl(url);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent m) {
		boolean ret = false;
	    // Every view using this listener needs a tag; windowSetup registers the view with id
	    // ta_paywall.
	    String tagDescr = v.getTag().toString();	         
	    switch (m.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	// An ACTION_DOWN on the container closes the popup only when closing is enabled.
	        	// Other down events are consumed, and all other actions return false.
	        	if (tagDescr.equals("TaPaywallViewContainer") && closeEnabled){
	        		finish();
	        		return false;
	        	}else{
	        		return true;
	        	}
	    }
	    return ret;
	}

    /**
     * Clicks on the popup's Close button
     *
     * @param v -- the {@link View} that was clicked
     */
    public void paywallCloseButtonClicked(View v){
        if(!killed){
            if(closeEnabled){
                finish();
            }
            else{
                ta_showExitConfirm();
            }
        }
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
        VerveApplication.getInstance().setLastActivityInForegroundHash(this.hashCode());
	}

	
	private void handlePaywallLocal(String url){
		
		Hashtable<String, String> params = getParams(url.substring((url.indexOf("?")+1)));
		
		if(!killed){
			if (url.startsWith("local://user_login")){
				TaMeteredPaywall.getInstance().ta_userLoggedIn(params);
			}
			else if (url.startsWith("local://user_give_up")){
				TaMeteredPaywall.getInstance().ta_userGiveUp(params);
				this.finish();
			}
			else if (url.startsWith("local://user_logout")){
				TaMeteredPaywall.getInstance().ta_autoLogout(params);
			}
			else if (url.startsWith("local://user_remember")){
				TaMeteredPaywall.getInstance().ta_rememberUser(params);
			}
			else if (url.startsWith("local://user_getInfo")){
				String app_id = params.get("app_id");
				if(app_id != null && app_id != ""){
					String script = TaMeteredPaywall.getInstance().ta_getLoginInfo(app_id);
					// A non-empty result is loaded into this WebView.
					if (!script.equals("")){
						myWebView.loadUrl(script);
					}
				}
			}
			else if (url.startsWith("local://session_expired")){
				TaMeteredPaywall.getInstance().ta_sessionExpired(params);
			}
			else if (url.startsWith("local://login_connection_error")){
				this.finish();
			}
			else if (url.startsWith("local://closeButton")){
		    	if (closeEnabled){ 
		    		this.finish();
		    	}
		    	else{
		    		ta_showExitConfirm();
		    	}
			}
		}
	}	
	
	
	/**
	 * @param stringParams - the parameters from the local callback
	 * @return Hash with all the passed parameters.
	 */
	private static Hashtable<String, String> getParams(String stringParams){
		// Splits on '&' and then '='. Pairs with no value are dropped, a value is cut at a second
		// '=', values are not URL-decoded, and for a repeated key the later value wins. Example:
		// "a=1&b&c=&d=2=3" gives {a=1, d=2}.
		String[] parts = stringParams.split("&");
		Hashtable<String, String> params = new Hashtable<String, String>();
		for(int x = 0; x < parts.length; x++){
			String vars[] = parts[x].split("=");
			if(vars.length > 1){
				params.put(vars[0], vars[1]);
			}
		}
		return params;
	}
	
	
	private void windowSetup(){
		if(!killed){
			// Android requires requestWindowFeature before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setContentView(R.layout.ta_paywall);				
			
			Display d = getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm);
			View v = findViewById(R.id.ta_paywall);
			v.setOnTouchListener(this);
			v.setLayoutParams(new FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels));	
			
			int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			
			// Size multiplier by screen class and density. Traced: normal at density 2 gives 1.5,
			// density 3 gives 1.5, large gives 1.5, and xlarge at density 1 gives 2.25.
			float mult = 1;
			
			switch (screenSize) {
			    case Configuration.SCREENLAYOUT_SIZE_LARGE:
			    	mult = 1.5f;
		            break;
		        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		        	mult = 1.5f;
		        	if(dm.density <= 1 ){mult = mult + 0.75f;}
		            break;
		        default:
		        	if(dm.density >= 3 ){mult = mult + 0.5f;}
		        	else if(dm.density >= 2 ){mult = mult + 0.25f;
		        		if (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ){mult = mult + 0.25f;}
		        	}
		            //Normal, small 
		            break;
			}
		    
		    //TODO: re-check this implementation, now is based on pixels, and maybe we can do something more intelligence using the xdpi and ydpi.
		    
	        int smallSize = Math.min(dm.heightPixels, dm.widthPixels);  
	        // Screens whose smaller side is 480 px or less get a square popup at 90% of that side,
	        // e.g. 480x800 gives 432x432.
	        if( smallSize <= 480){
	        	x_px = smallSize*0.9f;
	        	y_px = smallSize*0.9f;
	        }
	        else{
    			// Otherwise the size is about 1.5 inches times mult, capped to 90% of the screen.
    			// Example: xdpi 420 with mult 1.5 gives 945 px, which fits a 1080 px width.
    			x_px = dm.xdpi*1.5f*mult;
    			if(x_px >= dm.widthPixels){x_px = dm.widthPixels*0.9f;}
    			y_px = dm.ydpi*1.5f*mult;
    			if(y_px > dm.heightPixels){y_px = dm.heightPixels*0.9f;}
	        }
		}
	}

	private void popupSetup(boolean firstTime){
		if (!killed){

			View v = findViewById(R.id.ta_paywall_popup_container);

			// On first setup, or when the container is hidden, it is collapsed to 0x0 and hidden
			// along with the close button, so it appears only once onPageFinished resizes it.
			if (!v.isShown() || firstTime){
				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams( 0 , 0);
				layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				v.setVisibility(View.INVISIBLE);
				v.setLayoutParams(layoutParam);
				v = findViewById(R.id.ta_paywall_close_button);
				v.setVisibility(View.INVISIBLE);
			}

			Window window = getWindow();
			if (closeEnabled){
				
				//enable touch outside
				window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				
				//no dimming behind the popup
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
			else{
				//Disable touch outside
				window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				
				//dim behind the popup
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		}
	}
	
	/**
	 * Returning true consumes console messages, so WebView's default console handling does not
	 * run.
	 */
	private class TaPaywallPopupWebChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			return true;
		}
	}
	
	private class TaPaywallPopupWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns true (nothing loaded) while killed.
			Boolean ret_val = true;
			if(!killed){
				try{
					if (url.startsWith("local")){
						handlePaywallLocal(url);
						return ret_val;
					}
					else if (url.startsWith("xhttp")){
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("xhttp", "http")));
				        startActivity(browserIntent);
				        return ret_val;
					}
				}
				catch(Exception e){
					// If starting the external app throws, the original URL is loaded in this
					// WebView instead.
					e.printStackTrace();
				}
				view.loadUrl(url);
				ret_val = false;
			}
			return ret_val;
		}

		@Override
		public void onReceivedSslError(	final WebView view,	final SslErrorHandler handler, final SslError error) {
			if(!killed){
				// Any SSL error cancels the load rather than proceeding.
				handler.cancel();
			}
		}

		@Override
		public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl){
			if(!killed){
				super.onReceivedError(view, errorCode, description, failingUrl);				
				// Any load error closes the popup.
				finish();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {	
			if (timeoutThread != null){timeoutThread.interrupt();}
			// Counts thirty one-second sleeps and finishes the activity only if all complete. An
			// interrupt during a sleep ends the loop with a count below 30, so nothing happens.
			timeoutThread = new Thread(new Runnable() {
				int timeoutCount = 0;
				public void run(){
					try {
					    while (!Thread.currentThread().isInterrupted() && timeoutCount < 30) {
					        Thread.sleep(1000);	
							timeoutCount++;
					    }
					} catch(InterruptedException e){}
					if (timeoutCount >= 30){
						finish();
					}
				}
			});
			timeoutThread.start();
		}		
		
	    @Override
	    public void onLoadResource(WebView view, String url) {
	    	// Resource requests with the "local" prefix also run paywall commands, not only
	    	// navigations.
	    	if(!killed && url != null){
				if (url.startsWith("local")){
					handlePaywallLocal(url);
				}
				else{
		            super.onLoadResource(view, url);
				}
	    	}
	    }
		
		@Override
		public void onPageFinished(final WebView view, final String url) {
			if(!killed){
				if ((timeoutThread != null)){
					timeoutThread.interrupt();
				}
				super.onPageFinished(view, url);
				if(!killed){
					if (myProgressDialog != null){ 
						myProgressDialog.dismiss(); 
					}
				}
					
				View v = findViewById(R.id.ta_paywall_popup_container);				

                // Sizes the container only when it is hidden. Example: 945x945 gives a 945x803
                // container and a 910x768 WebView, 35 px smaller each way.
                if (!v.isShown()){
					RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams((int)x_px , (int)(y_px*0.85));
					layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
					v.setVisibility(View.VISIBLE);
					v.setLayoutParams(layoutParam);	
				
					v = findViewById(R.id.ta_paywall_webview);
					layoutParam = new RelativeLayout.LayoutParams((int)x_px - 35 , (int)(y_px*0.85) - 35);
					layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
					v.setVisibility(View.VISIBLE);
					v.setLayoutParams(layoutParam);		
					
					v = findViewById(R.id.ta_paywall);
					Display d = getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					d.getMetrics(dm);
					// Reapplies the full-screen size to the root view using the current display
					// metrics.
					v.setLayoutParams(new FrameLayout.LayoutParams(dm.widthPixels, dm.heightPixels));

				}
					
				v = findViewById(R.id.ta_paywall_close_button);
				if(closeEnabled){v.setVisibility(View.VISIBLE);}
				else{ v.setVisibility(View.INVISIBLE);}
			}				
		}
	}
	

	private void webviewSetup(){
		if(!killed){
			myWebView = (WebView) findViewById(R.id.ta_paywall_webview);
            VerveUtils.handleLollipopWebViewChanges(myWebView);
			// A transparent background lets the popup frame show around the page.
			myWebView.setBackgroundColor(Color.TRANSPARENT);
			myWebView.invalidate();
			myWebView.setWebViewClient(new TaPaywallPopupWebViewClient());
			myWebView.setWebChromeClient(new TaPaywallPopupWebChromeClient());
			
			WebSettings webViewSettings = myWebView.getSettings();
			webViewSettings.setJavaScriptEnabled(true);
			webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webViewSettings.setDatabaseEnabled(true);
			webViewSettings.setDomStorageEnabled(true);
			webViewSettings.setAppCacheEnabled(true);
			
			myWebView.setVerticalScrollBarEnabled(false);
			myWebView.setHorizontalScrollBarEnabled(false);
            myWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            myWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}	
	}

	private void loadUrl(final String url){
		if(!killed){
			// Without a URL there is nothing to show, so the popup closes.
			if (url == null){
				finish();
				return;
			}
			// Replaces any earlier dialog so only one is on screen.
			if (myProgressDialog != null){ 
				myProgressDialog.dismiss();
			}
			myProgressDialog = new ProgressDialog(this);
			myProgressDialog.setMessage("Loading...");
			if(!closeEnabled){
				myProgressDialog.setCancelable(false);
				myProgressDialog.setCanceledOnTouchOutside(false);
			}
			myProgressDialog.show();
			myWebView.loadUrl(url);
		}
	}

	private void ta_showExitConfirm() {
		if(!killed){
			new AlertDialog.Builder(this).setTitle("").setMessage("Exit?")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Notifies the library's callbacks that the user gave up, then closes the
					// popup.
					TaMeteredPaywall.getInstance().callbacks.ta_killAppFromPaywall();
					dialog.dismiss();
					dialog.cancel();
					TaMeteredPaywallPopups.this.finish();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.cancel();
				}
			}).setCancelable(true).create().show();
		}
	}
	
}
