package com.evteno.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.EvteNo;
import com.evteno.android.EvteNoException;
import com.evteno.android.model.Border;
import com.evteno.android.model.Product;
import com.evteno.android.util.Util;
import com.garrotor.droid.journalcourier.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the EvteNo screens (cover, products, sign-in, account, address, payment): the article and product the
 * flow is for, the header, the progress dialog, and the requests that end the purchase. A completed purchase closes
 * every screen of the flow.
 */
public abstract class PPActivity extends Activity {

	public static final String CONTENT_ID = EvteNo.EXTRA_CONTENT_ID;
	public static final String PRODUCT_ID = "productID";
	public static final String ACCESS_STATUS = EvteNo.EXTRA_ACCESS_STATUS;

	/** Result of a screen whose purchase went through. */
	public static final int RESULT_PURCHASED = RESULT_FIRST_USER + 1;

	protected String contentID;
	protected String productID;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			contentID = extras.getString(CONTENT_ID);
			productID = extras.getString(PRODUCT_ID);
		}
	}

	protected void setHeader(int textId) {
		TextView header = (TextView) findViewById(R.id.pp_header);
		if (header != null) {
			header.setText(textId);
		}
	}

	/** The product chosen in this flow, among those of the wall the reader met. */
	protected Product getProduct() {
		Border border = EvteNo.getInstance().getActiveBorder();
		return border == null || productID == null ? null : border.getProductWithID(productID);
	}

	protected void showProgress() {
		if (progress == null) {
			progress = ProgressDialog.show(this, null, getString(R.string.pp_please_wait), true, false);
		}
	}

	protected void hideProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	/** Starts the next screen of the flow for the same article and product. */
	protected void startStep(Class<? extends PPActivity> step) {
		Intent intent = new Intent(this, step);
		intent.putExtra(CONTENT_ID, contentID);
		intent.putExtra(PRODUCT_ID, productID);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_PURCHASED) {
			setResult(RESULT_PURCHASED);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		hideProgress();
		super.onDestroy();
	}

	/** Posts a form to the EvteNo API in the background; the answer or the refusal comes back on the main thread. */
	abstract class ApiTask extends AsyncTask<Void, Void, JSONObject> {
		private final String path;
		private final Map<String, String> form;
		private EvteNoException error;

		ApiTask(String path, Map<String, String> form) {
			this.path = path;
			this.form = form;
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				return EvteNo.getInstance().post(path, form);
			} catch (EvteNoException e) {
				error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			hideProgress();
			if (error != null) {
				Util.handleError(PPActivity.this, error, path);
				onRefused(error);
			} else {
				onDone(answer);
			}
		}

		abstract void onDone(JSONObject answer);

		void onRefused(EvteNoException error) {
			Util.doToast(PPActivity.this, getString(R.string.pp_request_failed), Toast.LENGTH_LONG);
		}
	}

	/** Buys the chosen product for the signed-in reader; a purchase that goes through closes the flow. */
	class PaymentTask {
		void execute(String paymentMethod) {
			Map<String, String> form = new HashMap<String, String>();
			form.put("product", productID);
			form.put("content", contentID);
			form.put("payment", paymentMethod);
			new ApiTask("purchases", form) {
				@Override
				void onDone(JSONObject answer) {
					Util.doToast(PPActivity.this, R.string.pp_purchased);
					setResult(RESULT_PURCHASED);
					finish();
				}
			}.execute();
		}
	}

	/** Adds the address typed on this screen to the reader's account, then goes on to the payment. */
	class AddAddressTask {
		void execute() {
			Map<String, String> form = new HashMap<String, String>();
			form.put("first_name", text(R.id.pp_first_name));
			form.put("last_name", text(R.id.pp_last_name));
			form.put("address", text(R.id.pp_address));
			form.put("postal", text(R.id.pp_zip_postal));
			form.put("phone", text(R.id.pp_phone));
			form.put("state", String.valueOf(((android.widget.Spinner) findViewById(R.id.pp_state_province)).getSelectedItem()));
			form.put("country", String.valueOf(((android.widget.Spinner) findViewById(R.id.pp_country)).getSelectedItem()));
			new ApiTask("users/addresses", form) {
				@Override
				void onDone(JSONObject answer) {
					Product product = getProduct();
					if (product != null && product.isFree()) {
						new PaymentTask().execute("");
					} else {
						startStep(Payment.class);
					}
				}
			}.execute();
		}
	}

	protected String text(int id) {
		TextView view = (TextView) findViewById(id);
		return view == null ? "" : view.getText().toString().trim();
	}
}
