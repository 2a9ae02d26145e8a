/*
 * Shows a login dialog that collects a username and password and passes them to the Paywall's
 * login, with the dialog itself as the result callback. initialize must be called before the login
 * button is pressed, because the click handler calls paywall.login and onDismiss reads
 * accessCallback. A successful login sets wasSuccess and dismisses the dialog. Any dismissal
 * without a success reports onLoginFailed to the access callback. Each text field shows its clear
 * button only while the field has focus and holds text.
 */
package si.garratia.paywall.townnews;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class PaywallDialog extends DialogFragment implements Paywall.PaywallDialogCallback {

  private ProgressBar progressBar;
  private EditText username;
  private EditText password;
  private TextView errorTextView;
  private Paywall paywall;
  private Paywall.AccessCallback accessCallback;
  /**
   * Set only in onSuccess. onDismiss checks it to tell a dismissal after a successful login from a
   * cancel, so onLoginFailed fires only when no login succeeded.
   */
  private boolean wasSuccess;

  private View clearUsername;
  private View clearPassword;

  public PaywallDialog() {}

  /**
   * Nothing here puts these two fields into a Bundle, so a dialog the system recreates through the
   * empty constructor has both null until this is called again.
   */
  public void initialize(Paywall paywall, Paywall.AccessCallback accessCallback) {
    this.paywall = paywall;
    this.accessCallback = accessCallback;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TownNewsDialog);
  }

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = super.onCreateDialog(savedInstanceState);
    // The title is removed twice, once by STYLE_NO_TITLE in onCreate and once on the window
    // itself.
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
    return dlg;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.paywall_dialog, container, false);
    progressBar = (ProgressBar) root.findViewById(R.id.townNewsProgress);
    username = (EditText) root.findViewById(R.id.townNewsUsername);
    // Losing focus passes false, which hides the clear button even when the field still holds
    // text.
    username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        handleUsernameClearButtonVisibility(hasFocus);
      }
    });
    username.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      // Passes true because typing implies focus. The button appears after the first character and
      // hides again when the text becomes empty.
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        handleUsernameClearButtonVisibility(true);
      }

      @Override public void afterTextChanged(Editable s) {

      }
    });
    password = (EditText) root.findViewById(R.id.townNewsPassword);
    password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        handlePasswordClearButtonVisibility(hasFocus);
      }
    });
    password.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        handlePasswordClearButtonVisibility(true);
      }

      @Override public void afterTextChanged(Editable s) {

      }
    });
    errorTextView = (TextView) root.findViewById(R.id.townNewsError);
    root.findViewById(R.id.townNewsLoginButton).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // INVISIBLE, not GONE, so the error view keeps its layout space while it is hidden.
        errorTextView.setVisibility(View.INVISIBLE);
        hideKeyboard();
        showProgress(true);
        // The result arrives through onSuccess or onError, and both hide the progress bar shown
        // just above.
        paywall.login(username.getText().toString(), password.getText().toString(), PaywallDialog.this);
      }
    });
    root.findViewById(R.id.townNewsCancel).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Leads to onDismiss, where wasSuccess is still false, so the access callback receives
        // onLoginFailed.
        dismiss();
      }
    });
    clearUsername = root.findViewById(R.id.townNewsUsernameClear);
    clearUsername.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Setting empty text fires the text watcher, which then hides this clear button.
        username.setText("");
      }
    });
    clearPassword = root.findViewById(R.id.townNewsPasswordClear);
    clearPassword.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        password.setText("");
      }
    });
    return root;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  private void showProgress(boolean show) {
    // Uses GONE rather than INVISIBLE, so the hidden bar takes no layout space.
    progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  @Override public void onSuccess() {
    showProgress(false);
    // Must be set before dismiss, because dismiss leads to onDismiss, which reads this flag.
    wasSuccess = true;
    dismiss();
  }

  @Override public void onError(String errorMessage) {
    showProgress(false);
    // Only this exact message is swapped for the localized invalid-credentials string. Any other
    // message is shown as it arrives.
    if ("Failed to authenticate".equals(errorMessage)) {
      errorMessage = getString(R.string.townnews_invalid_username_or_password);
    }
    errorTextView.setText(errorMessage);
    errorTextView.setVisibility(View.VISIBLE);
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // The null check covers a dialog shown without initialize or with a null callback.
    if (accessCallback != null && !wasSuccess) {
      accessCallback.onLoginFailed();
    }
  }

  private void hideKeyboard() {
    // The keyboard is hidden only when one of the two fields holds focus. Otherwise nothing
    // happens.
    View keyboardView = null;
    if (username.hasFocus()) {
      keyboardView = username;
    } else if (password.hasFocus()) {
      keyboardView = password;
    }
    if (keyboardView != null) {
      // getActivity must be non-null here, which holds while the fragment is attached and its
      // button is clickable.
      InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(keyboardView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  private void handleUsernameClearButtonVisibility(boolean hasFocus) {
    // TextUtils.isEmpty is true for both null and zero-length text.
    if (hasFocus && !TextUtils.isEmpty(username.getText())) {
      clearUsername.setVisibility(View.VISIBLE);
    } else {
      clearUsername.setVisibility(View.INVISIBLE);
    }
  }

  private void handlePasswordClearButtonVisibility(boolean hasFocus) {
    if (hasFocus && !TextUtils.isEmpty(password.getText())) {
      clearPassword.setVisibility(View.VISIBLE);
    } else {
      clearPassword.setVisibility(View.INVISIBLE);
    }
  }
}
