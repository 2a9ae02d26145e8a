/*
 * Shows the current user's stored payment methods as a radio list, with a separate new-payment
 * button standing for the index one past the last row. The selected field is shared by the Next
 * handler, selectPayment and the adapter, which uses it to redraw each row's radio state. On Next,
 * no choice shows a toast, the new-payment option opens Payment, and a stored method runs a
 * PaymentTask. A null user leaves the list empty.
 */
package com.evteno.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evteno.android.EvteNo;
import com.evteno.android.model.User;
import com.evteno.android.tasks.TrackingUtil;
import com.evteno.android.util.Util;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity which allows the user to choose a payment method
 */
public class ChoosePayment extends PPActivity{
	
	private static final String TAG = ChoosePayment.class.getName();

    // local payment method store
	ArrayList<HashMap<String, String>> payments;
	
	// index of selected payment, -1 if none
	private int selected = -1;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_choose_payment);

        // set user info in header
		User u = EvteNo.getInstance().getCurrentUser();
		// A null user gets a header saying there is no user info instead of the payment title.
		setHeader(u == null ? R.string.pp_no_user_info : R.string.pp_choose_payment);
		
		// get payment methods
		payments = (u == null ? new ArrayList<HashMap<String, String>>() : u.getPaymentMethods());
		
        // close on back click
        findViewById(R.id.pp_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            	finish();
            }
        });
        
        // next click, execute payment
        findViewById(R.id.pp_next).setOnClickListener(new OnClickListener() {
			
			@Override
            public void onClick(View view) {
            	// selected starts at -1, so pressing Next before any choice only shows a toast.
            	if (selected < 0) {
            		Util.doToast(ChoosePayment.this, R.string.pp_please_select);
            	} else {
            		ListView lv = (ListView) findViewById(android.R.id.list);
	           		// An index equal to the row count is the new-payment button; with 2 stored
	           		// methods, index 2 opens Payment instead of paying.
	           		if (selected == lv.getCount()) {
	           			// new payment, go to payment entry
	        			Intent i = new Intent(ChoosePayment.this, Payment.class);
	        			startActivityForResult(i, 0);
	           		} else {
	           			// execute payment
	           			new PaymentTask().execute("");
	           		}
            	}
            }
		});
        
        // select the new payment option on its button click
        findViewById(R.id.pp_new_payment_button).setOnClickListener(new OnClickListener(){
        	@Override
            public void onClick(View view) {
    			ListView lv = (ListView) findViewById(android.R.id.list);
    			// The row count is used as the new-payment index, matching the check in the Next
    			// handler.
    			selectPayment(lv.getCount());
            }
	});

        // set payment list adapter
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(new PaymentAdapter());
		
		// Any exception during tracking setup is logged and swallowed, so the payment list still
		// works.
		try{
			WebView webView  =(WebView) findViewById(R.id.trackingWebView);
			VerveUtils.handleLollipopWebViewChanges(webView);
			if(webView != null){
				TrackingUtil tu = new TrackingUtil(EvteNo.getInstance(), getString(R.string.trackingBaseUrl), webView);
				tu.setAction("chooseAddress");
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
	 * Sets the selected payment index
	 * @param ind
	 */
	private void selectPayment(int ind) {
		
		// Only the old selection is cleared; the clicked radio button checks itself before this
		// runs.
		if (selected >= 0 && selected < ((ListView) findViewById(android.R.id.list)).getCount()) {
			// find the appropriate child
			ListView lv = (ListView) findViewById(android.R.id.list);			
			// The list position is converted to a visible child index, for example position 4 with
			// row 2 at the top gives child 2. A null child means the row is off screen, and
			// getView resets it from selected when it is redrawn.
			View child = lv.getChildAt(selected - lv.getFirstVisiblePosition());
			if (child != null) {
				RadioButton rb = (RadioButton) child.findViewById(R.id.pp_payment_button);
				rb.setChecked(false);
			}
		} else if (selected == ((ListView) findViewById(android.R.id.list)).getCount()){
			RadioButton rb = (RadioButton) findViewById(R.id.pp_new_payment_button);
			rb.setChecked(false);
		}
		// The index is stored after clearing, because both branches above compare against the
		// previous value.
		selected = ind;
		
	}
	
	private class PaymentAdapter extends ArrayAdapter<HashMap<String, String>> {

		public PaymentAdapter() {
			super(ChoosePayment.this, R.layout.pp_choose_payment_row, payments);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = getLayoutInflater();
				// Rows are inflated only when no recycled view is offered; recycled views are
				// overwritten below.
				v = vi.inflate(R.layout.pp_choose_payment_row, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.pp_payment_text);
			
			HashMap<String, String> payment = payments.get(position);
			// Produces two lines, the holder and then the type with the last four digits; the
			// leading empty string makes a missing holder print as null.
			String text = "" + payment.get("holder");
			text += "\n" + payment.get("type") + " ending in " + payment.get("lastFour");
			
			tv.setText(text);

			RadioButton rb = (RadioButton) v.findViewById(R.id.pp_payment_button);
			// Recycled rows are rechecked against selected so that scrolling never shows two
			// checked methods.
			rb.setChecked(position == selected);
			rb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// update selected payment
					selectPayment(position);
				}
			});

			return v;
		}
	}
}
