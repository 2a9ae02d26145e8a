/*
 * Paywall puts content behind a server-side login and product check. It shows the needed dialogs
 * and reports the result to an AccessCallback. checkAccess stores the callback and starts a chain:
 * a stored token is verified by checkToken, then checkAuthorization, and ends in accessAllowed. A
 * missing or rejected token leads to a sign-in prompt, then the login form, then a login request
 * that stores a new token and resumes at the authorization step. All requests are asynchronous
 * AQuery GETs built from baseUrl plus a path template. The dialog fields and the SharedPreferences
 * (token, username, password) are state shared by every step.
 */
package eu.alritra.dispatch.paywall;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.garrotor.droid.journalcourier.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Paywall {

    /**
     * Preference keys; a non-empty token value is what isLoggedIn, hasAccess, logout and getUserId
     * treat as being signed in.
     */
    private static final String TOKEN_KEY = "token";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";

    /**
     * Path templates appended to baseUrl and filled by String.format. Only login() URL-encodes its
     * arguments; the token is stored already encoded, so it is inserted as is.
     */
    private static final String LOGIN_URL = "/user/login?login=%s&password=%s";
    private static final String LOGOUT_URL = "/user/logout?token=%s";
    private static final String CHECK_TOKEN_URL = "/user/get?token=%s";
    private static final String CHECK_AUTHORIZATION_URL = "/user/isAuthorized?token=%s&product=%s";

    /**
     * Private preferences file named after the app package, opened once in the constructor.
     */
    private SharedPreferences preferences;

    /**
     * A dialog counts as absent when its field is null or it is not showing; showLoginPromptDialog
     * checks these fields before opening.
     */
    private AlertDialog loginDialog;
    private AlertDialog loadingDialog;
    private AlertDialog loginPromptDialog;
    private AlertDialog notAuthorizedDialog;
    private AlertDialog incorrectLoginDialog;

    /**
     * Set by checkAccess; dialog buttons and login errors report through it, so it must be set
     * before any of those paths run.
     */
    private AccessCallback callback;

    private String product;
    private Context context;

    /**
     * The constructor overwrites these with its arguments, including null; a null link URL hides
     * its row in the login dialog.
     */
    private String baseUrl = "";
    private String registerUrl = "";
    private String forgotPasswordUrl = "";
    private String privacyPolicyUrl = "";
    private String customerServiceUrl = "";
    private String learnMoreUrl = "";

    /**
     * The constructor replaces these only when its argument is non-null, so the defaults stay
     * otherwise.
     */
    private String loginTitle = "";
    private String loginFailedMessage = "Please try again. If you've forgotten your password we can send you a reminder, or visit acme.example to reset your password.";
    private String copyright = "Copyright 2014, Acme Press";

    /**
     * Turns off AQuery debug output and falls back to the app label when loginTitle is null. It
     * builds the shared loading dialog up front.
     */
    public Paywall(Context context, String product, String baseUrl, String registerUrl, String forgotPasswordUrl, String privacyPolicyUrl, String customerServiceUrl, String learnMoreUrl, String loginTitle, String loginFailedMessage, String copyright) {
        AQUtility.setDebug(false);
        this.context = context;
        this.product = product;

        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        this.baseUrl = baseUrl;
        this.registerUrl = registerUrl;
        this.forgotPasswordUrl = forgotPasswordUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.customerServiceUrl = customerServiceUrl;
        this.learnMoreUrl = learnMoreUrl;

        if(loginTitle != null) {
            this.loginTitle = loginTitle;
        } else {
            int labelRes = context.getApplicationInfo().labelRes;
            this.loginTitle = context.getString(labelRes);
        }

        if(loginFailedMessage != null) {
            this.loginFailedMessage = loginFailedMessage;
        }
        if(copyright != null) {
            this.copyright = copyright;
        }

        // Every network path calls loadingDialog.show() without a null check, so the dialog must
        // exist from construction on.
        createLoadingDialog();
    }

    /**
     * Each call replaces the callback, so only the most recent caller hears the result of any
     * dialog still open.
     */
    public void checkAccess(AccessCallback callback) {
        this.callback = callback;
        isLoggedIn();
    }

    /**
     * With no stored token this reports success at once, with no request. Otherwise the server
     * call decides, and the token is removed only on HTTP 200; the stored username and password
     * are left in place.
     */
    public void logout(final LogoutCallback logoutCallback) {
        final String token = preferences.getString(TOKEN_KEY, "");
        if (TextUtils.isEmpty(token)) {
            logoutCallback.success();
        } else {
            loadingDialog.show();

            logout(context, token, new NetworkCallback() {
                @Override
                public void success() {
                    loadingDialog.hide();
                    logoutCallback.success();
                }

                @Override
                public void error(int errorCode) {
                    loadingDialog.hide();
                    logoutCallback.error();
                }
            });
        }
    }

    /**
     * Second step of the chain, reached after a valid token or a fresh login. Any failed
     * authorization, including a network failure, shows the not-authorized dialog rather than
     * reporting an error code.
     */
    private void hasAccess() {
        String token = preferences.getString(TOKEN_KEY, "");
        if (TextUtils.isEmpty(token)) {
            showLoginPromptDialog();
        } else {
            loadingDialog.show();
            checkAuthorization(context, token, product, new NetworkCallback() {
                @Override
                public void success() {
                    loadingDialog.hide();
                    callback.accessAllowed();
                }

                @Override
                public void error(int errorCode) {
                    loadingDialog.hide();
                    showNotAuthorizedDialog();
                }
            });
        }
    }

    /**
     * First step of the chain. A token the server rejects, or a failed request, is treated like no
     * token and leads to the sign-in prompt.
     */
    private void isLoggedIn() {
        String token = preferences.getString(TOKEN_KEY, "");
        if (TextUtils.isEmpty(token)) {
            showLoginPromptDialog();
        } else {
            loadingDialog.show();

            checkToken(context, token, new NetworkCallback() {
                @Override
                public void success() {
                    loadingDialog.hide();
                    hasAccess();
                }

                @Override
                public void error(int errorCode) {
                    loadingDialog.hide();
                    showLoginPromptDialog();
                }
            });
        }
    }

    /**
     * Built once and reused; callers show and hide it around each request.
     */
    private void createLoadingDialog() {
        loadingDialog = new ProgressDialog(context, 0);
        loadingDialog.setMessage(context.getString(R.string.dispatch_pw_please_wait));
    }

    /**
     * Opens only when none of the four other dialogs is on screen, so overlapping checks or async
     * replies do not stack prompts. The prompt is not cancelable, so the user must choose Sign in
     * or No thanks.
     */
    private void showLoginPromptDialog() {
        if (!(loginDialog != null && loginDialog.isShowing()) && !(notAuthorizedDialog != null && notAuthorizedDialog.isShowing()) && !(incorrectLoginDialog != null && incorrectLoginDialog.isShowing()) && !(loginPromptDialog != null && loginPromptDialog.isShowing())) {
            loginPromptDialog = new AlertDialog.Builder(context).setTitle(R.string.dispatch_pw_you_are_not_signed_in_title).setMessage(R.string.dispatch_pw_you_are_not_signed_in_text).setPositiveButton(R.string.dispatch_pw_button_sign_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cleared so that dismissAllDialogs and the guard above no longer see the old
                    // prompt.
                    loginPromptDialog = null;
                    showLoginDialog();
                }
            }).setNegativeButton(R.string.dispatch_pw_button_no_thanks, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining sign-in ends the check as not authenticated.
                    callback.accessDenied(ErrorCode.PWPaywallStatusNotAuthenticated);
                    dialog.dismiss();
                    loginPromptDialog = null;
                }
            }).create();
            loginPromptDialog.setCancelable(false);
            loginPromptDialog.show();
        }
    }

    /**
     * Any earlier instance is dismissed first, so at most one is shown. AlertDialog buttons close
     * the dialog after onClick, so Learn more rebuilds it to keep it on screen once the user
     * returns from the browser.
     */
    private void showNotAuthorizedDialog() {
        dismissDialog(notAuthorizedDialog);
        notAuthorizedDialog = new AlertDialog.Builder(context).setTitle(R.string.dispatch_pw_not_authorized_title).setMessage(R.string.dispatch_pw_not_authorized_text).setPositiveButton(R.string.dispatch_pw_button_learn_more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null or invalid URL, Learn more only shows the dialog again.
                if (learnMoreUrl != null && URLUtil.isValidUrl(learnMoreUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(learnMoreUrl));
                    context.startActivity(intent);
                }
                showNotAuthorizedDialog();
            }
        }).setNegativeButton(R.string.dispatch_pw_button_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining ends the check as not authorized.
                callback.accessDenied(ErrorCode.PWPaywallStatusNotAuthorized);
                dialog.dismiss();
                notAuthorizedDialog = null;
            }
        }).create();
        notAuthorizedDialog.setCancelable(false);
        notAuthorizedDialog.show();
    }

    /**
     * Same pattern as the not-authorized dialog: Forgot password opens its URL when valid and then
     * shows the dialog again. Sign in again opens a fresh login form, which also dismisses this
     * dialog.
     */
    private void showIncorrectLoginDialog() {
        dismissDialog(incorrectLoginDialog);
        // The message is the configurable loginFailedMessage string, not a resource.
        incorrectLoginDialog = new AlertDialog.Builder(context).setTitle(R.string.dispatch_pw_incorrect_login_title).setMessage(loginFailedMessage).setPositiveButton(R.string.dispatch_pw_incorrect_login_forgot_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (forgotPasswordUrl != null && URLUtil.isValidUrl(forgotPasswordUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(forgotPasswordUrl));
                    context.startActivity(intent);
                }
                showIncorrectLoginDialog();
            }
        }).setNegativeButton(R.string.dispatch_pw_sign_in_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoginDialog();
            }
        }).create();
        incorrectLoginDialog.setCancelable(false);
        incorrectLoginDialog.show();
    }

    /**
     * Inflates a new login form each time after closing every other dialog, including the loading
     * dialog.
     */
    private void showLoginDialog() {

        dismissAllDialogs();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dispatch_pw_dialog_login, null, false);
        ImageView logoImage = (ImageView) dialogView.findViewById(R.id.logo_image);
        TextView titleText = (TextView) dialogView.findViewById(R.id.login_title_text);
        final EditText usernameField = (EditText) dialogView.findViewById(R.id.username);
        final EditText passwordField = (EditText) dialogView.findViewById(R.id.password);
        final Button loginButton = (Button) dialogView.findViewById(R.id.button);

        TextView registerText = (TextView) dialogView.findViewById(R.id.register);
        TextView forgotPasswordText = (TextView) dialogView.findViewById(R.id.forgot_password);
        TextView privacyPolicyText = (TextView) dialogView.findViewById(R.id.privacy_policy);
        TextView customerServiceText = (TextView) dialogView.findViewById(R.id.customer_service);
        TextView copyrightText = (TextView) dialogView.findViewById(R.id.copyright);

        logoImage.setImageResource(R.drawable.dispatch_pw_logo);
        titleText.setText(loginTitle);
        copyrightText.setText(copyright);


        // A null URL hides the row. A non-null one is shown as formatted HTML even when invalid,
        // but only a valid URL is clickable (see handleHtmlSpanned).
        if (registerUrl == null) {
            registerText.setVisibility(View.GONE);
        } else {
            handleHtmlSpanned(registerText, R.string.dispatch_pw_contact_customer_service, registerUrl);
        }

        if (forgotPasswordUrl == null) {
            forgotPasswordText.setVisibility(View.GONE);
        } else {
            handleHtmlSpanned(forgotPasswordText, R.string.dispatch_pw_forgot_password, forgotPasswordUrl);
        }

        if (privacyPolicyUrl == null) {
            privacyPolicyText.setVisibility(View.GONE);
        } else {
            handleHtmlSpanned(privacyPolicyText, R.string.dispatch_pw_privacy_policy, privacyPolicyUrl);
        }

        if (customerServiceUrl == null) {
            customerServiceText.setVisibility(View.GONE);
        } else {
            handleHtmlSpanned(customerServiceText, R.string.dispatch_pw_customer_service, customerServiceUrl);
        }

        // Shared by both fields, so the button is enabled only while both are non-empty: username
        // "a" with an empty password leaves it disabled.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                boolean enabled = usernameField.length() > 0 && passwordField.length() > 0;

                loginButton.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);

        // The watcher fires only on changes, so the starting state is set here.
        loginButton.setEnabled(false);

        // The login button sits inside the custom view rather than being a dialog button, so
        // pressing it does not close the dialog; the callbacks below do that.
        loginDialog = new AlertDialog.Builder(context).setView(dialogView).create();

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard for whichever field holds focus before the loading
                // dialog appears.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                loadingDialog.show();

                final String username = usernameField.getText().toString();
                final String password = passwordField.getText().toString();

                login(context, username, password, new LoginCallback() {
                    @Override
                    public void success(String token) {
                        try {
                            // commit() writes at once, so hasAccess below reads the new token. The
                            // token is stored URL-encoded because checkToken, checkAuthorization
                            // and logout put it into query strings unchanged.
                            preferences.edit()
                                    .putString(USERNAME_KEY, username)
                                    .putString(PASSWORD_KEY, password)
                                    .putString(TOKEN_KEY, URLEncoder.encode(token, "utf-8")).commit();
                        } catch (UnsupportedEncodingException e) {
                            // If encoding throws, none of the three values is written, since
                            // commit is never reached.
                            e.printStackTrace();
                        }
                        loadingDialog.hide();
                        loginDialog.dismiss();
                        loginDialog = null;
                        // Continues at the authorization step with the new token.
                        hasAccess();
                    }

                    @Override
                    public void error(int errorCode) {
                        loadingDialog.hide();

                        // 404 means wrong credentials and swaps in the incorrect-login dialog.
                        // Status 0 is reported as host unreachable, and every other code as a
                        // server error; for example, 200 with no JSON body arrives here as 200. In
                        // those two cases the login form stays open.
                        if (errorCode == 404) {
                            loginDialog.dismiss();
                            loginDialog = null;
                            showIncorrectLoginDialog();
                        } else if (errorCode == 0) {
                            callback.accessDenied(ErrorCode.PWPaywallStatusHostUnreachable);
                        } else {
                            callback.accessDenied(ErrorCode.PWPaywallStatusServerError);
                        }
                        // Lets the user retry from the form when it is still open.
                        loginButton.setEnabled(true);
                    }
                });
            }
        });

        // Unlike the other dialogs, the login form stays cancelable; cancelling it ends the check
        // as not authenticated.
        loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.accessDenied(ErrorCode.PWPaywallStatusNotAuthenticated);
            }
        });

        loginDialog.show();
    }

    /**
     * Formats the string resource with the URL as its argument and renders it as HTML. Only a
     * valid URL gets LinkMovementMethod, which makes links in the text clickable.
     */
    private void handleHtmlSpanned(TextView textView, int resource, String url) {

        if (URLUtil.isValidUrl(url)) {
            textView.setText(Html.fromHtml(context.getString(resource, url)));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setText(Html.fromHtml(context.getString(resource, url)));
        }
    }

    /**
     * Sends the credentials as query parameters. A 200 reply with a JSON body yields the body's
     * "token" field; any other outcome passes the HTTP status code to error.
     */
    private void login(Context context, final String username, String password, final LoginCallback callback) {
        AQuery aquery = new AQuery(context);

        String url;
        try {
            // Credentials go into the query string, so they must be URL-encoded
            url = String.format(getFullUrl(LOGIN_URL), URLEncoder.encode(username, "utf-8"), URLEncoder.encode(password, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the raw, unencoded credentials.
            url = String.format(getFullUrl(LOGIN_URL), username, password);
        }
        aquery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Example: 200 with JSON leads to success; 404 leads to error(404), which the
                // login form shows as the incorrect-login dialog.
                if (status.getCode() == 200 && json != null) {
                    String token = json.optString("token");
                    if (token != null) {
                        callback.success(token);
                    } else {
                        callback.error(status.getCode());
                    }
                } else {
                    callback.error(status.getCode());
                }
            }
        });
    }

    /**
     * The token counts as valid exactly when the server answers 200 with a body that parses as
     * JSON; the body's content is not read.
     */
    private void checkToken(Context context, String token, final NetworkCallback callback) {
        AQuery aquery = new AQuery(context);

        String url = String.format(getFullUrl(CHECK_TOKEN_URL), token);
        aquery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (status.getCode() == 200 && json != null) {
                    callback.success();
                } else {
                    callback.error(status.getCode());
                }
            }
        });
    }

    /**
     * Fetches the reply as a String and ignores it; only the status code matters.
     */
    private void logout(Context context, String token, final NetworkCallback callback) {
        AQuery aquery = new AQuery(context);

        String url = String.format(getFullUrl(LOGOUT_URL), token);
        aquery.ajax(url, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                if (status.getCode() == 200) {
                    // Removed here so that a success reported by the public logout means the token
                    // is gone, after which getUserId returns null.
                    preferences.edit().remove(TOKEN_KEY).commit();
                    callback.success();
                } else {
                    callback.error(status.getCode());
                }
            }
        });

    }

    /**
     * Any 200 reply with a body counts as authorized; the body is fetched as a String and not
     * inspected.
     */
    private void checkAuthorization(Context context, String token, String product, final NetworkCallback callback) {
        AQuery aquery = new AQuery(context);

        String url = String.format(getFullUrl(CHECK_AUTHORIZATION_URL), token, product);
        aquery.ajax(url, String.class, new AjaxCallback<String>() {
            @Override
            public void callback(String url, String json, AjaxStatus status) {
                if (status.getCode() == 200 && json != null) {
                    callback.success();
                } else {
                    callback.error(status.getCode());
                }
            }
        });

    }

    /**
     * Plain concatenation, and every path starts with "/": a base of "x" gives
     * "x/user/get?token=%s".
     */
    private String getFullUrl(String path) {
        return baseUrl + path;
    }

    /**
     * Dismisses all five dialogs, skipping null ones; the fields keep their references.
     */
    public void dismissAllDialogs() {
        dismissDialog(loadingDialog);
        dismissDialog(loginPromptDialog);
        dismissDialog(loginDialog);
        dismissDialog(notAuthorizedDialog);
        dismissDialog(incorrectLoginDialog);

    }

    private void dismissDialog(AlertDialog dlg) {
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * Returns the stored username only while a token exists, "" if none was stored, and null when
     * signed out.
     */
    public String getUserId() {
        String token = preferences.getString(TOKEN_KEY, "");
        if (!TextUtils.isEmpty(token)) {
            return preferences.getString(USERNAME_KEY, "");
        } else {
            return null;
        }
    }
}
