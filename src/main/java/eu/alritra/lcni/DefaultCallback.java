/*
 * Turns paywall response codes into UI actions: subclasses decide how content is shown or hidden
 * and how errors and cancelled dialogs are handled, while onExecute dispatches on the code and,
 * for codes that ask for a login, opens a login dialog built from a layout resource. The dialog's
 * login button calls Paywall.login with a nested callback. A wrong-password result keeps the
 * dialog open with a red message. Any other result closes it and goes back through onExecute, so a
 * successful login ends in showContent.
 */
package eu.alritra.lcni;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;

public abstract class DefaultCallback implements Callback {


   /**
    * Used both to inflate the dialog and as the Dialog's context; when it is an Activity that is
    * finishing, no dialog is shown.
    */
   Context mContext;

   public DefaultCallback(Context context) {
       mContext = context;
   }

   public abstract void showContent(Paywall paywall, Response response);
   public abstract void hideContent(Paywall paywall, Response response);

   public abstract void onError(Paywall paywall, Response response, Exception error);

	public abstract void onDialogCanceled(Paywall paywall);

   /**
    * Builds and shows a login dialog from the given layout, which must contain the login_button,
    * link, username_edittext and password_edittext views; linkUrl fills the format placeholder in
    * the link text.
    */
   private void showDialog(final Paywall paywall, int layoutResourceId, String linkUrl) {
		if (mContext instanceof Activity) {
			boolean finishing = ((Activity)mContext).isFinishing();
			if (finishing) {
				return;
			}
		}
       LayoutInflater inflater = LayoutInflater.from(mContext);
       final View layout = inflater.inflate(layoutResourceId, null);
       final Button loginButton = (Button) layout.findViewById(R.id.login_button);
       TextView linkText = (TextView) layout.findViewById(R.id.link);
       final EditText usernameEditText = (EditText) layout.findViewById(R.id.username_edittext);
       final EditText passwordEditText = (EditText) layout.findViewById(R.id.password_edittext);
       TextWatcher inputWatcher = new TextWatcher(){
           @Override
           public void beforeTextChanged(CharSequence s, int start, int count, int after) {
           }

           @Override
           public void onTextChanged(CharSequence s, int start, int before, int count) {


           	   // Enables login only while both fields are non-empty, so username "a" with an empty
           	   // password keeps it disabled; this is also what re-enables the button after a
           	   // failed login, once either field is edited.
           	   boolean valid = usernameEditText.length() > 0 && passwordEditText.length() > 0;
               loginButton.setEnabled(valid);
           }

           @Override
           public void afterTextChanged(Editable s) {
           }
       };
       usernameEditText.addTextChangedListener(inputWatcher);
       passwordEditText.addTextChangedListener(inputWatcher);

       // The link view's text from the layout is used as a format string, so linkUrl replaces its
       // format specifier before the HTML is rendered with clickable links.
       String link = String.format(linkText.getText().toString(), linkUrl);
       linkText.setText(Html.fromHtml(link));
       linkText.setMovementMethod(LinkMovementMethod.getInstance());

       final Dialog dialog = new Dialog(mContext);
       dialog.getWindow();
       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
       dialog.setContentView(layout);
       dialog.setCancelable(true);
       // A back press or a touch outside cancels the dialog, and the subclass then learns it
       // closed without a login.
       dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

           @Override
           public void onCancel(DialogInterface dialog) {
               dialog.dismiss();
               onDialogCanceled(paywall);
           }
       });
       dialog.show();

       loginButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               final String username = usernameEditText.getText().toString();
               final String password = passwordEditText.getText().toString();

               final TextView titleView = (TextView) layout.findViewById(com.elnotec.R.id.title);

               // Disabled during the request so repeated taps don't send more logins; it stays
               // disabled after a wrong password until a field changes.
               loginButton.setEnabled(false);
               paywall.login(username, password, new Callback() {
                   @Override
                   public void onExecute(Paywall paywalley, Response response,
                                         Exception error) {
					   // A wrong username or password keeps the dialog open and turns the title
					   // red. Every other result, including errors and a null response, closes the
					   // dialog and goes through the normal dispatch.
					   if (response != null && response.getCode() == Response.Code.ERROR_USER_PASSWORD) {
						   titleView.setText(R.string.lcni_invalid_username_or_password);
						   titleView.setTextColor(Color.RED);
					   } else {
						   dialog.dismiss();
						   DefaultCallback.this.onExecute(paywall, response, error);
					   }
                   }
               });
           }
       });
       // Starts disabled because the watcher only fires on edits, and both fields begin empty.
       loginButton.setEnabled(false);
   }

   private void showUpgrade(Paywall paywall, Response response) {
       showDialog(paywall, R.layout.lcni_dialog_upgrade, paywall.getUpgradeUrl());
   }

   private void showRegister(Paywall paywall, Response response) {
       showDialog(paywall, R.layout.lcni_dialog_register, paywall.getRegisterUrl());
   }

   /**
    * Dispatches on the response code: the content codes call showContent, and the logout code
    * calls hideContent. The codes that ask for a login also open a dialog: the SHOW_LOGIN codes
    * use the upgrade layout and URL, and SHOW_UPGRADE_HIDE_CONTENT uses the register ones. Any
    * other code, including the error codes and -1 from an unparsable body, reaches onError with no
    * exception.
    */
   public void onExecute(Paywall paywall, Response response, Exception error) {
       if (response != null) {
           switch (response.getCode()) {
               case Response.Code.LOGIN_SUCCESS_SHOW_CONTENT:
               case Response.Code.SHOW_CONTENT:
               case Response.Code.LOGIN_SUCCESS_MISSING_ARTICLE_ID:
                   showContent(paywall, response);
                   break;
               case Response.Code.SHOW_LOGIN_SHOW_CONTENT:
                   showContent(paywall, response);
                   showUpgrade(paywall, response);
                   break;
               case Response.Code.LOGOUT_SUCCESS_HIDE_CONTENT:
                   hideContent(paywall, response);
                   break;
               case Response.Code.SHOW_LOGIN_HIDE_CONTENT:
                   hideContent(paywall, response);
                   showUpgrade(paywall, response);
                   break;
               case Response.Code.SHOW_UPGRADE_HIDE_CONTENT:
				   hideContent(paywall, response);
				   showRegister(paywall, response);
                   break;
               default:
                   onError(paywall, response, null);
           }
       } else {
           // No response means the request failed, so the exception from Paywall is passed on.
           onError(paywall, null, error);
       }
   }

}
