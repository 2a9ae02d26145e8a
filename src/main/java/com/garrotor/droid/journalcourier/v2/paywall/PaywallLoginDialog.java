package com.garrotor.droid.journalcourier.v2.paywall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrotor.droid.journalcourier.R;

/** Asks for user name and password for the paywalls that log in with them (Solrora, Dispatch-Solrora, St. Louis). */
public final class PaywallLoginDialog {

    public interface Callback {
        void onLogin(String username, String password);

        void onCancel();
    }

    private PaywallLoginDialog() {
    }

    /** Shows the dialog; a non-empty forgotPasswordUrl adds a button that opens it. */
    public static AlertDialog show(final Context context, final String forgotPasswordUrl, final Callback callback) {
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText username = new EditText(context);
        username.setHint(R.string.paywall_username);
        username.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = new EditText(context);
        password.setHint(R.string.paywall_password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fields.addView(username);
        fields.addView(password);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.paywall_login)
                .setView(fields)
                .setCancelable(false)
                .setPositiveButton(R.string.paywall_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onLogin(username.getText().toString().trim(), password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                });
        if (!TextUtils.isEmpty(forgotPasswordUrl)) {
            builder.setNeutralButton(R.string.paywall_forgot_password, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordUrl)));
                    callback.onCancel();
                }
            });
        }
        return builder.show();
    }
}
