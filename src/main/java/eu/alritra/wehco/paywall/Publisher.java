package eu.alritra.wehco.paywall;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * Paywall marks the reader logged in only when loginSuccess runs. progressBar may be null, as
 * Paywall.login passes null.
 */
public interface Publisher {

	/**
	 * Login user with the given credentials and run loginSuccess if
	 * the login was OK or loginFailure if something went wrong.
	 * 
	 */
	
	public void login(Context context, String username, String password, Runnable loginSuccess, Runnable loginFailure, ProgressBar progressBar);

	/**
	 * Returns a URL for registering new users or <code>null</code> if registration should not be supported.
	 * 
	 * @param context the {@link Context}
	 * @return the register URL
	 */
	public String getRegisterUrl(Context context);
	
}
