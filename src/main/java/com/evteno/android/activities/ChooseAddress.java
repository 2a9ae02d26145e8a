/*
 * Shows the current user's stored addresses as a radio list, with a separate new-address button
 * standing for the index one past the last row, and routes the Next button from the chosen option.
 * The field selected is shared by the Next handler, selectAddress and the adapter, which reads it
 * to check the right radio button when a row is redrawn. With no user, an empty list is shown. A
 * chosen stored address leads to sign-in, a payment task for free products, or a payment screen,
 * while the new-address option opens ConfirmAddress.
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
 * Activity which allows the user to choose an address
 */
public class ChooseAddress extends PPActivity {

    private static final String TAG = ChooseAddress.class.getName();

    // local address store
	ArrayList<HashMap<String, String>> addresses;

	// index of selected address, -1 if none
	private int selected = -1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_choose_address);

		// set user info in header
		User u = EvteNo.getInstance().getCurrentUser();
		// A null user gets a header saying there is no user info instead of the choose-address
		// title.
		setHeader(u == null ? R.string.pp_no_user_info
				: R.string.pp_choose_address);

		// get addresses
		addresses = (u == null ? new ArrayList<HashMap<String, String>>() : u
				.getAddresses());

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
				// Nothing chosen yet, since selected starts at -1, so a toast asks for a selection
				// and nothing else happens.
				if (selected < 0) {
					Util.doToast(ChooseAddress.this, R.string.pp_please_select);
				} else {
					ListView lv = (ListView) findViewById(android.R.id.list);
					// An index equal to the row count means the new-address button, because stored
					// rows use indexes 0 to count-1; with 3 addresses, selected 3 is the new
					// option.
					if (selected == lv.getCount()) {
						// new address, go to confirmation
						Intent i = new Intent(ChooseAddress.this,
								ConfirmAddress.class);
						startActivityForResult(i, 0);
					} else {
						// proceed to payment
                        User currentUser = null;
                        EvteNo evteno = EvteNo.getInstance();
                        // The user is fetched again here and only when loggedIn() holds, so a
                        // session lost since onCreate sends the user to CreateAccount instead of
                        // payment.
                        if (evteno.loggedIn()) {
							currentUser = evteno.getCurrentUser();
						}

						if (currentUser == null) {
							// need to sign in
							startActivityForResult(new Intent(ChooseAddress.this,
									CreateAccount.class), 0);
							return;
						}

						// Free products skip payment entry; paid ones go to ChoosePayment when
						// stored methods exist, otherwise to Payment, carrying the content and
						// product IDs.
						if (getProduct().isFree()) {
							// execute payment
							new PaymentTask().execute("");
						} else {
							// choose or enter payment
							Intent i = new Intent(ChooseAddress.this,
									currentUser.hasPaymentMethods() ? 
										ChoosePayment.class : Payment.class);
							i.putExtra(CONTENT_ID, contentID);
							i.putExtra(PRODUCT_ID, productID);
							startActivityForResult(i, 0);
						}
					}
				}
			}
		});

		// select the new address option on its button click
		findViewById(R.id.pp_new_address_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						ListView lv = (ListView) findViewById(android.R.id.list);
						// Passing the row count selects the new-address option, using the same
						// one-past-the-end index that the Next handler checks.
						selectAddress(lv.getCount());
					}
				});

		// set address list adapter
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(new AddressAdapter());
		
		// Tracking failures are caught and logged so that they cannot stop the screen from
		// opening.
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
	 * Sets the selected address index
	 * 
	 * @param ind
	 */
	private void selectAddress(int ind) {

		// Only the previous choice is cleared here; the newly clicked radio button checks itself,
		// and the stored index is updated afterwards.
		if (selected >= 0 && selected < ((ListView) findViewById(android.R.id.list)).getCount()) {
			// find the appropriate child
			ListView lv = (ListView) findViewById(android.R.id.list);			
			// getChildAt counts only visible rows, so the list position is shifted by the first
			// visible one: selected 5 with row 3 at the top gives child 2. A null child means the
			// row is scrolled off and is cleared when getView redraws it.
			View child = lv.getChildAt(selected - lv.getFirstVisiblePosition());
			if (child != null) {
				RadioButton rb = (RadioButton) child.findViewById(R.id.pp_address_button);
				rb.setChecked(false);
			}
		} else if (selected == ((ListView) findViewById(android.R.id.list)).getCount()){
			RadioButton rb = (RadioButton) findViewById(R.id.pp_new_address_button);
			rb.setChecked(false);
		}

		selected = ind;		
	}

	/**
	 * Formats all addresses list items
	 */
	private class AddressAdapter extends ArrayAdapter<HashMap<String, String>> {

		public AddressAdapter() {
			super(ChooseAddress.this, R.layout.pp_choose_address_row,
					addresses);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				LayoutInflater vi = getLayoutInflater();
				// Rows are inflated only when no recycled view is offered; recycled views are
				// reused and fully rewritten below.
				v = vi.inflate(R.layout.pp_choose_address_row, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.pp_address_text);
			
			HashMap<String, String> address = addresses.get(position);
			
			// The leading empty string forces string concatenation, so a missing key prints as the
			// text null rather than failing.
			String text = "" + address.get("fullName");
			text += "\n" + address.get("line1");

			// only include address line 2 if not blank
			if (address.get("line2") != null && address.get("line2").trim().length() > 0) {
				text += "\n" + address.get("line2");
			}
			
			text += "\n" + address.get("city") + " " + address.get("state") + " " + address.get("postal");
			text += "\n" + address.get("phone");
			
			tv.setText(text);
			
			RadioButton rb = (RadioButton) v.findViewById(R.id.pp_address_button);
			// Checking against selected keeps recycled rows from showing a stale checked state
			// while scrolling.
			rb.setChecked(position == selected);
			rb.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					selectAddress(position);
				}
			});

			return v;
		}
	}
}
