package com.evteno.android.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evteno.android.EvteNo;
import com.evteno.android.EvteNoException;
import com.evteno.android.model.Border;
import com.evteno.android.util.Util;
import com.evteno.android.validators.RangeValidator;
import com.evteno.android.validators.RegExValidator;
import com.evteno.android.validators.ValidatorException;
import com.garrotor.droid.journalcourier.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Creates an EvteNo account (name, email, password, security question) and signs the reader in with it. */
public class CreateAccount extends PPActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pp_create_account);
		setHeader(R.string.pp_create_account);

		Border border = EvteNo.getInstance().getActiveBorder();
		String[] questions = border != null ? border.getSecurityQuestions() : new String[0];
		((Spinner) findViewById(R.id.pp_security_question)).setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, questions));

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
					create();
				}
			}
		});
	}

	private boolean validate() {
		try {
			TextView text = (TextView) findViewById(R.id.pp_first_name);
			new RangeValidator(text, getString(R.string.pp_invalid_first_name)).validate();
			new RegExValidator(text, getString(R.string.pp_invalid_first_name)).validate();
			text = (TextView) findViewById(R.id.pp_last_name);
			new RangeValidator(text, getString(R.string.pp_invalid_last_name)).validate();
			new RegExValidator(text, getString(R.string.pp_invalid_last_name)).validate();
			if (!android.util.Patterns.EMAIL_ADDRESS.matcher(text(R.id.pp_email)).matches()) {
				throw new ValidatorException(getString(R.string.pp_invalid_email));
			}
			new RangeValidator((TextView) findViewById(R.id.pp_password), getString(R.string.pp_invalid_password)).validate();
		} catch (ValidatorException x) {
			Util.doToast(this, x.getMessage(), Toast.LENGTH_LONG);
			return false;
		}
		return true;
	}

	private void create() {
		final String email = text(R.id.pp_email);
		final String password = text(R.id.pp_password);
		Map<String, String> form = new HashMap<String, String>();
		form.put("first_name", text(R.id.pp_first_name));
		form.put("last_name", text(R.id.pp_last_name));
		form.put("email", email);
		form.put("password", password);
		form.put("security_question", String.valueOf(((Spinner) findViewById(R.id.pp_security_question)).getSelectedItem()));
		form.put("security_answer", text(R.id.pp_security_answer));
		new ApiTask("users", form) {
			@Override
			void onDone(JSONObject answer) {
				new SignInAfterCreate().execute(email, password);
			}
		}.execute();
	}

	private class SignInAfterCreate extends android.os.AsyncTask<String, Void, EvteNoException> {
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
			if (error != null) {
				Util.handleError(CreateAccount.this, error, "Signing in");
				Util.doToast(CreateAccount.this, R.string.pp_not_authorized);
			} else {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
