package eu.alritra.wehco.paywall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrotor.droid.journalcourier.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Grants each reader a monthly number of free articles and asks for a login once they are used up.
 */
public class Paywall {

	private static final String LOGGED_IN_KEY = "logged_in";

	/**
	 * With zero or less, any article not already in this month's list needs a login.
	 */
	private int freeViews;

	private Context context;

	private SharedPreferences preferences;

	private Publisher publisher;

	/**
	 * Creates a paywall.
	 * 
	 * @param context the {@link Context}
	 * @param freeViews the number of free views per month
	 * @param publisher the type of {@link Publisher} to use
	 */
	public Paywall(Context context, int freeViews, Publisher publisher) {

		this.context = context;
		this.freeViews = freeViews;
		this.publisher = publisher;
		preferences = context.getSharedPreferences("Wehco", Context.MODE_PRIVATE);

	}

	/**
	 * Checks if a reader can access content. If the user isnt logged in, but still has free views available
	 * for this month, the content will be "behind" a paywall and this method will return true.
	 * If the user isn't logged in and has used up the maximum number of free views, this method will
	 * return false and a dialog for logging in will appear.
	 * 
	 * @param articleId the id of the article
	 * @param loginCompleted {@link Runnable} to be called if login was successful
	 * @param loginCanceled {@link Runnable} to be callend if login was canceled
	 * @return an indication if reader has access to this content
	 */
	public boolean checkAccess(String articleId, Runnable loginCompleted, Runnable loginCanceled) {

		if (articleId == null || articleId.length() == 0) {
			throw new IllegalArgumentException("invalid articleId: " + articleId);
		}

		boolean allowed = true;
		// Short-circuit order matters: a logged-in reader never reaches hasFreeViews, so logged-in
		// reading does not use up free views.
		if (!isLoggedIn() && !hasFreeViews(articleId)) {
			allowed = false;
			showLoginDialog(loginCompleted, loginCanceled);
		}

		return allowed;

	}

	/*
	 * Gets the key for the current month that is stored in shared preferences
	 * to see if the article id is already present in the list.
	 * The key changes with year and month such that it will be recreated
	 * and emptied periodically.
	 */
	private String getFreeViewIdsKey() {

		Date date = new Date();
		// getMonth is 0 to 11 and getYear counts from 1900, so the first month of year Y gives
		// "free_view_ids_Y_0". Each month starts with a new, empty list.
		return String.format("free_view_ids_%d_%d", date.getYear() + 1900, date.getMonth());

	}

	/*
	 * Checks if the article has been previously viewed or if the user still has
	 * one or more free views available this month. This is stored as a
	 * semicolon-separated list in shared preferences.
	 */
	private boolean hasFreeViews(String articleId) {

		if (articleId == null || articleId.length() == 0) {
			throw new IllegalArgumentException("invalid articleId: " + articleId);
		}
		boolean allowed = true;
		String freeViewIdsStr = preferences.getString(getFreeViewIdsKey(), null);
		List<String> freeViewIds;
		if (freeViewIdsStr == null || freeViewIdsStr.length() <= 0) {
			freeViewIds = new ArrayList<String>();
		} else {
			// Ids must not contain ';', because an id with one is stored as several entries and
			// never matches again.
			freeViewIds = new ArrayList<String>(Arrays.asList(freeViewIdsStr.split(";")));
		}

		// An article already in this month's list stays free and does not count again.
		if (!freeViewIds.contains(articleId)) {
			if (freeViewIds.size() < freeViews) {
				freeViewIds.add(articleId);
				// Saving happens before returning, so the next check sees the new count.
				preferences.edit().putString(getFreeViewIdsKey(), TextUtils.join(";", freeViewIds)).commit();
				allowed = true;
			} else {
				allowed = false;
			}
		}

		return allowed;

	}

	/**
	 * Login with the specified username and password using the {@link Publisher} that this paywall is using.
	 * 
	 * @param username the username
	 * @param password the password
	 * @param success runnable to be executed if login was successful
	 * @param error runnable to be executed if login was unsuccessful
	 */
	public void login(String username, String password, final Runnable success, Runnable error) {
		Runnable paywallSuccess = new Runnable() {
			@Override
			public void run() {
				// The flag is stored before success runs, so checkAccess from that callback
				// already sees the reader as logged in.
				preferences.edit().putBoolean(LOGGED_IN_KEY, true).commit();
				success.run();
			}
		};
		// No progress bar is shown for this login path.
		publisher.login(context, username, password, paywallSuccess, error, null);
	}

	/**
	 * Logs the user out of the paywall. After this is called, the user will
	 * have to enter their username/password again to gain access.
	 */
	public void logout() {
		// Only the login flag is removed; this month's free view list stays.
		preferences.edit().remove(LOGGED_IN_KEY).commit();
	}

	/**
	 * Whether the user is logged in.
	 * 
	 * @return boolean
	 */
	public boolean isLoggedIn() {

		return preferences.getBoolean(LOGGED_IN_KEY, false);

	}

	AlertDialog loginDialog;

	private void showLoginDialog(final Runnable loginCompleted, final Runnable loginCanceled) {

		// Only one dialog at a time. A call while it is showing builds nothing, and the dialog
		// keeps the callbacks of the call that opened it.
		if (loginDialog == null || !loginDialog.isShowing()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.wehco_dialog_login, null);
			final EditText usernameTextView = (EditText) view.findViewById(R.id.username);
			final EditText passwordTextView = (EditText) view.findViewById(R.id.password);
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
			Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
			final Button loginButton = (Button) view.findViewById(R.id.button_login);
			TextView registerText = (TextView) view.findViewById(R.id.register);
			String url = publisher.getRegisterUrl(context);
			if (url == null) {
				registerText.setVisibility(View.GONE);
			} else {
				registerText.setText(Html.fromHtml(context.getString(R.string.wehco_register_message, url)));
				registerText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					boolean enabled = usernameTextView.length() > 0 && passwordTextView.length() > 0;
					loginButton.setEnabled(enabled);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}

			};
			usernameTextView.addTextChangedListener(textWatcher);
			passwordTextView.addTextChangedListener(textWatcher);
			// The button starts disabled and is enabled only while both fields hold text.
			loginButton.setEnabled(false);
			loginDialog = new AlertDialog.Builder(context).setView(view).create();
			// Covers back and outside-tap cancels. The cancel button calls dismiss, which does not
			// trigger this listener, so it runs loginCanceled itself.
			loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					loginCanceled.run();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissLoginDialog();
					loginCanceled.run();
				}

			});
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String username = usernameTextView.getText().toString();
					String password = passwordTextView.getText().toString();
					Runnable success = new Runnable() {
						@Override
						public void run() {
							// The flag is stored before loginCompleted so that a repeated access
							// check passes.
							preferences.edit().putBoolean(LOGGED_IN_KEY, true).commit();
							dismissLoginDialog();
							loginCompleted.run();
						}
					};
					Runnable error = new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast.makeText(context, context.getString(R.string.wehco_error_message), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							loginButton.setEnabled(true);
						}
					};
					// Disabled during the request to stop double submits; the error path turns it
					// back on.
					loginButton.setEnabled(false);
					publisher.login(context, username, password, success, error, progressBar);
				}

			});

			loginDialog.show();
		}
	}

	private void dismissLoginDialog() {

		if (loginDialog != null) {
			InputMethodManager imm = (InputMethodManager) loginDialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before dismiss, while the dialog window still exists.
			imm.hideSoftInputFromWindow(loginDialog.getCurrentFocus().getWindowToken(), 0);
			loginDialog.dismiss();
			// Clearing the field lets the next showLoginDialog build a new dialog.
			loginDialog = null;
		}

	}

}
