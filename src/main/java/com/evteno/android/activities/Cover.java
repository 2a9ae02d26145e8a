package com.evteno.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.evteno.android.EvteNo;
import com.evteno.android.tasks.TrackingUtil;
import com.evteno.android.util.Util;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

/**
 * Activity which represents the cover screen
 */
public class Cover extends PPActivity {

    private static final String TAG = Cover.class.getName();

    /**
     * Request codes for startActivityForResult. Only SIGN_IN results are handled in
     * onActivityResult.
     */
    public static int SIGN_IN = 111;

	public static int SEE_OPTIONS = 222;
	
	// html for cover display
	private String coverHTML;

	// access status from server
	private int accessStatus;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_cover);
		setHeader(R.string.pp_subscribe_now);

		// get access status
		Bundle extras = getIntent().getExtras();
		// Without extras the status is 0, which matches none of the codes checked in showCover.
		accessStatus = extras == null ? 0 : extras.getInt(ACCESS_STATUS);

		// get cover HTML
		new CoverTask().execute("");
		
        // no thanks, dismiss this view
        View no = findViewById(R.id.pp_no_thanks);
        no.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View view) {
            	finish();
            }
        });
        
        // see options for subscribing
        View options = findViewById(R.id.pp_see_options);
        options.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// go to product list
				Intent i = new Intent(Cover.this, ProductList.class);
				i.putExtra(CONTENT_ID, contentID);
				startActivityForResult(i, SEE_OPTIONS);
			}
		});
        
        // The first render happens before CoverTask returns. onPostExecute calls showCover again
        // with the fetched HTML.
        showCover();
        
        try{
			WebView webView  =(WebView) findViewById(R.id.trackingWebView);
			VerveUtils.handleLollipopWebViewChanges(webView);
			if(webView != null){
				TrackingUtil tu = new TrackingUtil(EvteNo.getInstance(), getString(R.string.trackingBaseUrl), webView);
				tu.setAction("cover");
				tu.setAffiliateToken("na");
				tu.setMeter("meter");
				if(getProduct() != null){
					tu.setProduct(getProduct().getID());
				}
				tu.inject();
			}
		}catch(Exception x){
			Log.e(TAG, "Exception while injecting tracking", x);
		}
	}

	/**
	 * Show the appropriate cover based on user sign in status
	 */
	private void showCover() {
		
		// Called again after sign-in and sign-out, so each call rebuilds the text, visibility,
		// listener and page.
		TextView nothanks = (TextView) findViewById(R.id.pp_no_thanks);
		nothanks.setText(R.string.pp_no_thanks);
		
		// show close button only if not a hard wall
		if (EvteNo.getInstance().hasActiveBorder() && EvteNo.getInstance().getActiveBorder().getStop()) {
			nothanks.setVisibility(View.GONE);
		} 
		
		// default header text to empty
		String headerText = "";

		TextView signin = (TextView) findViewById(R.id.pp_sign_in);
		
		String currentEmail = EvteNo.getInstance().getActiveUserEmail();
		if (currentEmail == null) {

			// show sign in button, no user info in header
			signin.setText(R.string.pp_sign_in);
			signin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(Cover.this, SignIn.class);
					i.putExtra(CONTENT_ID, contentID);
					// go to sign in
					startActivityForResult(i, SIGN_IN);
				}
			});
		} else {

			// show sign out on button, user info in header
			headerText = "<P><center><b>"
					+ getString(R.string.pp_signed_in_as) + " " + currentEmail
					+ "</b></center></P><HR/>";

			String status = "";
			// Only 11, 44 and 55 have a message. Any other status leaves an empty paragraph.
			if (accessStatus == 11) {
				status = getString(R.string.pp_not_authorized_server);
			} else if (accessStatus == 44) {
				status = getString(R.string.pp_not_authorized_threshold);
			} else if (accessStatus == 55) {
				status = getString(R.string.pp_not_authorized_expired);
			}
			status = "<P>" + status + "</P><HR/>";
			
			headerText += status;

			signin.setText(R.string.pp_sign_out);
			// showCover reads the active email again, so the header and this button show the state
			// after logOut.
			signin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// clear user data
					EvteNo.getInstance().logOut();

					Util.doToast(Cover.this, R.string.pp_signed_out);

					// redisplay cover without user info in header
					showCover();
				}
			});

		}
		
		// update header text and cover html
		WebView web = (WebView) findViewById(R.id.pp_cover_web);
		VerveUtils.handleLollipopWebViewChanges(web);
		// The header HTML is placed before the cover HTML in one body.
		web.loadDataWithBaseURL("local", "<html><head></head><body>"
				+ headerText + coverHTML + "</body></html>", "text/html",
				"utf-8", null);
		
	}
	
	@Override
	protected void onActivityResult(int reqCode, int result, Intent data) {
		super.onActivityResult(reqCode, result, data);
		// A RESULT_OK without a logged-in user redraws the cover instead of closing it.
		if (reqCode == SIGN_IN) {
			if (result == RESULT_OK) {
				// user signed in 
				EvteNo evteno = EvteNo.getInstance();
				
				if (evteno.loggedIn()) {
					Util.doToast(this, getString(R.string.pp_signed_in));
					// dismiss the cover
					finish();
				} else {
					showCover();					
				}
			} else if (result == SignIn.RESULT_NOT_AUTHORIZED){
				showCover();
				Util.doToast(this, getString(R.string.pp_not_authorized));
			}
		}
	}
	
	class CoverTask extends AsyncTask<String, Integer, String> { 

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected String doInBackground(String... sUrl) {
			String coverHtml = "";

			// wait up to 3 seconds for an active border
			long millis = System.currentTimeMillis();
			// Polls for up to 3000 ms. The message is read afterwards whether or not a border
			// appeared.
			while (System.currentTimeMillis() - millis < 3000
					&& !EvteNo.getInstance().hasActiveBorder()) {

			}

			coverHtml = EvteNo.getInstance().getCurrentLightboxMessage();

			return coverHtml;
		}

		@Override
		protected void onPostExecute(String result) {
			hideProgress();
			coverHTML = result;
			showCover();
		}
	}
}
