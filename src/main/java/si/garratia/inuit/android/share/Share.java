/*
 * Lets the user pick an app to send an email or share text with, and then launches that app. Each
 * entry point asks the package manager which activities accept an ACTION_SEND intent of a given
 * type. It returns early when none do, and otherwise shows a single-choice dialog whose rows
 * ChooserAdapter draws from each app's icon and label. The captured activity list links the dialog
 * to its click handler, where the tapped index picks the target package and class. sendEmail skips
 * the dialog when exactly one mail app answers, and a ShareListener given to share or
 * shareOutsideAtachmentHandling hears which app was picked and whether the dialog was canceled.
 */
package si.garratia.inuit.android.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import si.garratia.inuit.android.log.Logger;
import si.garratia.inuit.android.ui.Utils;

public class Share {

    /**
     * Null or empty to, subject, body and attachment values are left out of the intent;
     * dialogTitle is read only when several mail apps answer.
     */
    public static void sendEmail(
            final String to, final String subject, final String body, final String attachment, String dialogTitle,
            final Context context)
    {
        final PackageManager pm = context.getPackageManager();
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // The type message/rfc822 limits the matches to apps that handle email, and flags 0 adds
        // no extra filter.
        final List<ResolveInfo> activityList = pm.queryIntentActivities(emailIntent, 0);
        if (activityList.size() <= 0) {
            // Logger.d has an empty body, so nothing is written before returning.
            Logger.d("Sending email failed. No supporting activities.");
            return;
        } else if (activityList.size() == 1) {
            if (to != null && to.length() > 0) {
                // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
                // one-element array.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                        to,
                });
            }
            if (subject != null && subject.length() > 0) {
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }
            if (body != null && body.length() > 0) {
                // The body is parsed as HTML, so markup such as <b> reaches the mail app as styled
                // text rather than literal tags.
                CharSequence text = Html.fromHtml(body);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }
            if (attachment != null && attachment.length() > 0) {
                Uri uri = Uri.parse(attachment);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // Aiming the intent at the one matching activity by package and class launches it
            // directly, with no chooser.
            emailIntent.setClassName(activityList.get(0).activityInfo.packageName, activityList.get(0).activityInfo.name);
            context.startActivity(emailIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(dialogTitle);
            // A checked item of -1 means no row starts selected, and a tap on any row fires
            // onClick at once.
            builder.setSingleChoiceItems(new ChooserAdapter(context, 0, activityList), -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A fresh intent with the same extras as the single-app branch is built on
                    // each click and aimed at the row that was tapped.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    if (to != null && to.length() > 0) {
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                                to,
                        });
                    }
                    if (subject != null && subject.length() > 0) {
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    }
                    if (body != null && body.length() > 0) {
                        CharSequence text = Html.fromHtml(body);
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    if (attachment != null && attachment.length() > 0) {
                        Uri uri = Uri.parse(attachment);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    emailIntent.setClassName(activityList.get(which).activityInfo.packageName, activityList.get(which).activityInfo.name);
                    context.startActivity(emailIntent);
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            // Touching outside the dialog cancels it, and then no app is launched.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }

    }

    /**
     * Rows are built in getView, so the resource id 0 passed to the superclass is never used to
     * inflate a view.
     */
    private static class ChooserAdapter extends ArrayAdapter<ResolveInfo> {

        public ChooserAdapter(Context context, int textViewResourceId, List<ResolveInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new icon-and-label row is built on every call; convertView is not reused.
            PackageManager pm = parent.getContext().getPackageManager();
            int dip3 = Utils.pixFromDip(3, parent.getContext());
            int dip10 = Utils.pixFromDip(10, parent.getContext());

            ImageView iv = new ImageView(parent.getContext());
            // The id 1001 is what the label's RIGHT_OF rule refers to, placing the text beside
            // this icon.
            iv.setId(1001);
            RelativeLayout.LayoutParams iv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            iv_params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            iv_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
            iv.setLayoutParams(iv_params);
            iv.setImageDrawable(getItem(position).loadIcon(pm));

            TextView tv = new TextView(parent.getContext());
            RelativeLayout.LayoutParams tv_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            tv_params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            tv_params.addRule(RelativeLayout.RIGHT_OF, 1001);
            // The label sits 10 dip to the right of the icon, in the pixel value Utils.pixFromDip
            // returns.
            tv_params.setMargins(dip10, 0, 0, 0);
            tv.setLayoutParams(tv_params);
            tv.setTextAppearance(parent.getContext(), android.R.style.TextAppearance_Large);
            tv.setText(getItem(position).loadLabel(pm).toString());

            RelativeLayout rl = new RelativeLayout(parent.getContext());
            AbsListView.LayoutParams rl_params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            rl.setLayoutParams(rl_params);
            // Each row gets 10 dip of horizontal and 3 dip of vertical padding, and AbsListView
            // params because it lives in the dialog's list.
            rl.setPadding(dip10, dip3, dip10, dip3);
            rl.addView(iv);
            rl.addView(tv);
            return rl;
        }
    }

    /**
     * Same as the full share but with no listener, so neither the selection nor a cancellation is
     * reported.
     */
    public static void share(String title, String body, String link, Uri imageURI, String mimetype, String dialogTitle,
            Context context)
    {
        share(title, body, link, imageURI, mimetype, dialogTitle, context, null);
    }

    /**
     * Shares text only, with no image, no MIME type and no listener.
     */
    public static void share(String title, String body, String link, String dialogTitle, Context context) {
        share(title, body, link, null, null, dialogTitle, context, null);
    }

    /**
     * Unlike sendEmail, the dialog is shown even when only one app matches, so the listener always
     * hears the choice.
     */
    public static void share(final String title, final String body, final String link, final Uri imageURI, final String mimetype,
            final String dialogTitle,
            final Context context, final ShareListener listener)
    {
        final PackageManager pm = context.getPackageManager();
        // This one intent is filled and launched by the click handler; it is final so the inner
        // class can use it.
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        if (activityList.size() <= 0) {
            Logger.d("Sharing failed. No supporting activities.");
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(dialogTitle);
            builder.setSingleChoiceItems(new ChooserAdapter(context, 0, activityList), -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityInfo activityinfo = activityList.get(which).activityInfo;
                    if (listener != null) {
                        // The key given to the listener is the app's display label as loadLabel
                        // returns it.
                        String key = activityList.get(which).loadLabel(pm).toString();
                        listener.onShareSelected(key);
                    }

                    // Package names containing FACEBOOK, matched regardless of case, get only the
                    // link as text. Every other app gets the subject, the body, and the body again
                    // under the sms_body key.
                    if (!activityinfo.packageName.toUpperCase(Locale.getDefault()).contains("FACEBOOK")) {
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                        shareIntent.putExtra("sms_body", body);
                        // An image is attached only when both imageURI and a non-empty mimetype
                        // are given. The mimetype then replaces text/plain, setFlags replaces any
                        // earlier flags, and the read-permission flag lets the target app open the
                        // Uri.
                        if (imageURI != null) {
                            if (mimetype != null && mimetype.length() > 0) {
                                shareIntent.setType(mimetype);
                                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
                            }
                        }
                    } else {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                    }
                    // Setting the class name aims the intent at the tapped app, so the system
                    // shows no chooser of its own.
                    shareIntent.setClassName(activityinfo.packageName, activityinfo.name);
                    context.startActivity(shareIntent);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            // Only a cancel, by back or by a touch outside, reaches this listener. The dismiss
            // after a choice does not, so onDialogCanceled never follows a selection callback.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onDialogCanceled();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows the same chooser but launches nothing. The chosen app's label, package, class, title
     * and body go to the listener, which builds and starts its own intent; without a listener, a
     * choice only closes the dialog.
     */
    public static Intent shareOutsideAtachmentHandling(final String title, final String body, String link, String mimeType,
            String dialogTitle, Context context, final ShareListener listener) {

        final PackageManager pm = context.getPackageManager();
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        if (activityList.size() <= 0) {
            Logger.d("Sharing failed. No supporting activities.");
            return null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(dialogTitle);
            builder.setSingleChoiceItems(new ChooserAdapter(context, 0, activityList), -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityInfo activityinfo = activityList.get(which).activityInfo;
                    if (listener != null) {
                        String key = activityList.get(which).loadLabel(pm).toString();

                        listener.onShareAttachmentSelected(key, activityinfo.packageName, activityinfo.name, title, body);
                    }

                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onDialogCanceled();
                    }
                }
            });
            dialog.show();
        }
        // The returned intent holds only ACTION_SEND with type text/plain. It is returned as soon
        // as the dialog is shown, before any choice is made, and null is returned earlier when no
        // app matched.
        return shareIntent;
    }

}
