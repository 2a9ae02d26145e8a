/*
 * Collects and checks a new address, then starts an AddAddressTask only when every check passes.
 * First and last name fields are prefilled from intent extras, and the product ID is taken from
 * the same extras. Validation runs in a fixed order and stops at the first failure, whose message
 * is shown as a long toast. The selected country decides which postal and phone rules apply.
 */
package com.evteno.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.EvteNo;
import com.evteno.android.tasks.TrackingUtil;
import com.evteno.android.util.Util;
import com.evteno.android.validators.RangeValidator;
import com.evteno.android.validators.RegExValidator;
import com.evteno.android.validators.ValidatorException;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

/**
 * Activity which allows the user to confirm the address
 */
public class ConfirmAddress extends PPActivity {

	public static final String USER_FIRST_NAME = "firstName";

	public static final String USER_LAST_NAME = "lastName";

	static final String TAG = ConfirmAddress.class.getName();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_confirm_address);
		setHeader(R.string.pp_address_confirmation);

		Bundle extras = getIntent().getExtras();
		// Missing extras leave productID, first name and last name null, so the name fields start
		// empty and nothing throws.
		productID = extras == null ? null : extras.getString(PRODUCT_ID);

		String firstName = extras == null ? null : extras.getString(USER_FIRST_NAME);
		((TextView) findViewById(R.id.pp_first_name)).setText(firstName);

		String lastName = extras == null ? null : extras.getString(USER_LAST_NAME);
		((TextView) findViewById(R.id.pp_last_name)).setText(lastName);

		// add address on button click
		View addAddress = findViewById(R.id.pp_next);
		addAddress.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The task starts only after validate() returns true, so invalid input never
				// reaches the address request.
				if (validate()) {
					new AddAddressTask().execute();
				}
			}
		});

		View back = findViewById(R.id.pp_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			WebView webView = (WebView) findViewById(R.id.trackingWebView);
			VerveUtils.handleLollipopWebViewChanges(webView);
			if (webView != null) {
				TrackingUtil tu = new TrackingUtil(EvteNo.getInstance(),
						getString(R.string.trackingBaseUrl), webView);
				tu.setAction("confirmAddress");
				tu.setAffiliateToken("na");
				tu.setMeter("meter");
				if (getProduct() != null) {
					tu.setProduct(getProduct().getID());
				}
				tu.inject();
			}
		} catch (Exception x) {
			Log.e(TAG, "Exception while injecting tracking", x);
		}
	}

	/**
	 * Validates input
	 * 
	 * @return true if valid, false otherwise
	 */
	boolean validate() {
		// Each validator throws ValidatorException on failure, so the first failing field ends the
		// checks and later fields are not examined.
		try {

			// validate first name text
			TextView text = (TextView) findViewById(R.id.pp_first_name);
			new RangeValidator(text, getString(R.string.pp_invalid_first_name)).validate();
			// Names get both a range check and a pattern check under the same message, while the
			// address line gets only a range check.
			new RegExValidator(text, getString(R.string.pp_invalid_first_name)).validate();
            			
			// validate last name text
			text = (TextView) findViewById(R.id.pp_last_name);
			new RangeValidator(text, getString(R.string.pp_invalid_last_name)).validate();
			new RegExValidator(text, getString(R.string.pp_invalid_last_name)).validate();

			// validate address text
			text = (TextView) findViewById(R.id.pp_address);
			new RangeValidator(text, getString(R.string.pp_invalid_address)).validate();

			// validate postal entry
			text = (TextView) findViewById(R.id.pp_zip_postal);
			new RangeValidator(text, getString(R.string.pp_invalid_address)).validate();

			// validate state / province
			Spinner spinner = (Spinner) findViewById(R.id.pp_state_province);
			// Position 0 of each spinner is treated as no choice, so the user must pick an item at
			// position 1 or later.
			if (spinner.getSelectedItemPosition() < 1)
				throw new ValidatorException(getString(R.string.pp_invalid_stateprovince));

			// validate country
			spinner = (Spinner) findViewById(R.id.pp_country);
			if (spinner.getSelectedItemPosition() < 1)
				throw new ValidatorException(getString(R.string.pp_invalid_country));

            int selectedCountry = spinner.getSelectedItemPosition();
            // Country position 1 goes through validateArgentina, which replaces the general phone
            // rule and adds a postal pattern check; every other country only gets the 10 to 25
            // character phone check.
            if (selectedCountry == 1) {
                validateArgentina();
            } else {
                // validate phone text
                text = (TextView) findViewById(R.id.pp_phone);
                String phoneText = String.valueOf(text.getText());

                // Length is counted on the raw text, so a 9-character number fails and both 10 and
                // 25 pass.
                if (phoneText == null || !inRange(10, 25, phoneText.length())) {
                    throw new ValidatorException(getString(R.string.pp_invalid_phone));
                }
            }
        } catch (ValidatorException x) {
			Util.doToast(this, x.getMessage(), Toast.LENGTH_LONG);
			return false;
		}
		return true;
	}

    private void validateArgentina() throws ValidatorException {
        // validate postal entry
        TextView text = (TextView) findViewById(R.id.pp_zip_postal);
        String postalText = String.valueOf(text.getText());

        // The postal code must be one letter, four digits and three letters, as in A1234BCD; this
        // runs after the general range check on the same field.
        if(postalText == null || !postalText.matches("^[a-zA-Z][0-9]{4}[a-zA-Z]{3}$")) {
            throw new ValidatorException(getString(R.string.pp_invalid_argentina_postal));
        }
         // validate phone text
        text = (TextView) findViewById(R.id.pp_phone);
        String phoneText = String.valueOf(text.getText());

        // This country allows shorter phones, 6 to 25 characters, so a 6-character number passes
        // here but would fail the general rule.
        if(phoneText == null || !inRange(6, 25, phoneText.length())) {
            throw new ValidatorException(getString(R.string.pp_invalid_argentina_phone));
        }

    }

	private boolean inRange(int min, int max, int len) {
		// Both bounds are inclusive: for min 6 and max 25, lengths 6 and 25 pass, while 5 and 26
		// fail.
		if (min <= len && len <= max) {
			return true;
		}
		return false;
	}
}
