package com.evteno.android.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.evteno.android.EvteNo;
import com.evteno.android.EvteNoException;
import com.evteno.android.util.Util;
import com.garrotor.droid.journalcourier.R;

/**
 * Signs the reader in with email and password. Opened from the cover it answers RESULT_OK or
 * RESULT_NOT_AUTHORIZED; opened for a product it goes on to the address step once signed in.
 */
public class SignIn extends PPActivity {

	public static final int RESULT_NOT_AUTHORIZED = RESULT_FIRST_USER + 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_sign_in);
		setHeader(R.string.pp_sign_in);

		findViewById(R.id.pp_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(R.id.pp_create_account).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startStep(CreateAccount.class);
			}
		});
		findViewById(R.id.pp_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new SignInTask().execute(text(R.id.pp_email), text(R.id.pp_password));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && EvteNo.getInstance().loggedIn()) {
			// the account was created and signed in
			signedIn();
		}
	}

	private void signedIn() {
		if (productID != null) {
			startStep(ChooseAddress.class);
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}

	private class SignInTask extends AsyncTask<String, Void, EvteNoException> {
		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected EvteNoException doInBackground(String... credentials) {
			try {
				EvteNo.getInstance().signIn(credentials[0], credentials[1]);
				return null;
			} catch (EvteNoException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(EvteNoException error) {
			hideProgress();
			if (error == null) {
				signedIn();
			} else {
				Util.handleError(SignIn.this, error, "Signing in");
				if (productID == null) {
					setResult(RESULT_NOT_AUTHORIZED);
					finish();
				} else {
					Util.doToast(SignIn.this, R.string.pp_not_authorized);
				}
			}
		}
	}
}
