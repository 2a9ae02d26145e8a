package com.evteno.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.util.Util;
import com.evteno.android.validators.RangeValidator;
import com.evteno.android.validators.ValidatorException;
import com.garrotor.droid.journalcourier.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Takes a new card, adds it to the reader's account and buys the chosen product with it. */
public class Payment extends PPActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_payment);
		setHeader(R.string.pp_payment_info);

		findViewById(R.id.pp_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.pp_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (validate()) {
					addCard();
				}
			}
		});
	}

	private boolean validate() {
		try {
			if (!text(R.id.pp_card_number).replaceAll("[ -]", "").matches("\\d{12,19}")
					|| !text(R.id.pp_card_expiry).matches("(0[1-9]|1[0-2])/\\d{2}")
					|| !text(R.id.pp_card_cvv).matches("\\d{3,4}")) {
				throw new ValidatorException(getString(R.string.pp_invalid_card));
			}
			new RangeValidator((TextView) findViewById(R.id.pp_card_name), getString(R.string.pp_invalid_card)).validate();
		} catch (ValidatorException x) {
			Util.doToast(this, x.getMessage(), Toast.LENGTH_LONG);
			return false;
		}
		return true;
	}

	private void addCard() {
		Map<String, String> form = new HashMap<String, String>();
		form.put("name", text(R.id.pp_card_name));
		form.put("number", text(R.id.pp_card_number).replaceAll("[ -]", ""));
		form.put("expiry", text(R.id.pp_card_expiry));
		form.put("cvv", text(R.id.pp_card_cvv));
		new ApiTask("users/payment_methods", form) {
			@Override
			void onDone(JSONObject answer) {
				new PaymentTask().execute(answer.optString("id"));
			}
		}.execute();
	}
}
