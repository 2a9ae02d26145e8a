/*
 * Lets the user send an email through an installed app that handles "message/rfc822" send intents.
 * newInstance stores recipients, subject, body, attachment URI string and dialog title in fields.
 * onSaveInstanceState copies them into the bundle, and onCreateDialog restores them before asking
 * the package manager for matching activities. With no handler it shows an error dialog and
 * dismisses itself. With exactly one it starts that app at once and dismisses. With several it
 * builds a chooser list whose click listener fills a fresh intent from the same fields and targets
 * the tapped entry.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.List;

public class SendEmailDialogFragment extends DialogFragment
{
    private String[] to;
    private String subject;
    private String content;
    private String attachment = null;
    private String dialogTitle;

    /**
     * The values go straight into fields rather than through setArguments, so after recreation
     * they come back only through onSaveInstanceState. Any of them may be null; null or empty
     * values are left out of the intent.
     */
    public static SendEmailDialogFragment newInstance(String[] to, String subject, String content, String attachment, String dialogTitle)
    {
        SendEmailDialogFragment f = new SendEmailDialogFragment();
        f.to = to;
        f.subject = subject;
        f.content = content;
        f.attachment = attachment;
        f.dialogTitle = dialogTitle;
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // These keys must match the ones read at the top of onCreateDialog. A rename on one side
        // loses that value after rotation.
        bundle.putStringArray("to", to);
        bundle.putString("subject", subject);
        bundle.putString("content", content);
        bundle.putString("attachment", attachment);
        bundle.putString("dialogTitle", dialogTitle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A non-null bundle means the fragment was recreated with unset fields, so they are
        // refilled from the saved keys before anything reads them.
        if (savedInstanceState != null)
        {
            to = savedInstanceState.getStringArray("to");
            subject = savedInstanceState.getString("subject");
            content = savedInstanceState.getString("content");
            attachment = savedInstanceState.getString("attachment");
            dialogTitle = savedInstanceState.getString("dialogTitle");
        }

        final Activity activity = getActivity();

        final PackageManager pm = VerveApplication.getInstance().getPackageManager();
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType("message/rfc822");
        // The query uses the application's package manager and an ACTION_SEND intent typed
        // "message/rfc822" with no flags. The size of the result picks which of the three paths
        // below runs.
        final List<ResolveInfo> sendIntentCollection = pm.queryIntentActivities(sendIntent, 0);
        Dialog result;

        if ( sendIntentCollection.size() <= 0)
        {
            Logger.logDebug("Sending email failed. No supporting activities.");

            // The error dialog comes from the shared utility helper and is separate from this
            // fragment. That is why this fragment still dismisses itself right after.
            VerveUtils.showDialogOK(
                activity.getString(R.string.error_title),
                activity.getString(R.string.error_there_are_no_apps_configured_to_send_emails),
                activity
            );
            dismiss();

            // A plain base-class dialog is returned because the method has to return a Dialog even
            // on paths that dismiss.
            result =  super.onCreateDialog(savedInstanceState);
        }
        else if ( sendIntentCollection.size() == 1)
        {
            // If there is only one item in the sendIntentCollection list, launch it directly without Dialog
            if (to != null && to.length > 0)
            {
                // EXTRA_EMAIL takes the whole recipient array. Each extra is added only when its
                // value is non-null and non-empty.
                sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
            }

            if (subject != null && subject.length() > 0)
            {
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }

            if (content != null && content.length() > 0)
            {
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
            }

            if (attachment != null && attachment.length() > 0)
            {
                // The attachment string is parsed into a Uri for EXTRA_STREAM, so it must be a
                // form Uri.parse accepts, such as a content or file URI.
                sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(attachment));
            }

            // setClassName makes the intent explicit, so the only handler opens without the system
            // chooser appearing.
            sendIntent.setClassName(sendIntentCollection.get(0).activityInfo.packageName, sendIntentCollection.get(0).activityInfo.name);
            activity.startActivity(sendIntent);

            dismiss();

            result =  super.onCreateDialog(savedInstanceState);
        }
        else
        {
            // Each row inflates share_row afresh instead of reusing convertView, and shows the
            // handler's icon and label loaded through pm. The cast of getContext() to Activity
            // holds because the adapter is built with the activity.
            ListAdapter adapter = new ArrayAdapter<ResolveInfo>(activity, R.layout.share_row, sendIntentCollection) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                    View row = inflater.inflate(R.layout.share_row, null);

                    ((ImageView) row.findViewById(R.id.imgShare)).setImageDrawable( getItem(position).loadIcon(pm));
                    ((TextView) row.findViewById(R.id.textShare)).setText(getItem(position).loadLabel(pm).toString());

                    return row;
                }
            };

            // One listener serves both the Cancel button and the list rows. Button clicks arrive
            // as negative constants, and row taps as the row index, 0 or more. Any other value is
            // therefore treated as a position in sendIntentCollection. For example, tapping the
            // third row gives which = 2 and targets sendIntentCollection.get(2).
            class DialogButtonListener implements DialogInterface.OnClickListener
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        dialog.dismiss();
                    }
                    else if (which == DialogInterface.BUTTON_NEGATIVE)
                    {
                        dialog.dismiss();
                    }
                    else
                    {
                        // The intent is rebuilt with the same type and extras as the
                        // single-handler path. The fields are read at tap time.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("message/rfc822");

                        if (to != null && to.length > 0)
                        {
                            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
                        }

                        if (subject != null && subject.length() > 0)
                        {
                            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        }

                        if (content != null && content.length() > 0)
                        {
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                        }

                        if (attachment != null && attachment.length() > 0)
                        {
                            sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(attachment));
                        }

                        // which doubles as the list index here, matching the order in which the
                        // adapter shows sendIntentCollection.
                        sendIntent.setClassName(sendIntentCollection.get(which).activityInfo.packageName, sendIntentCollection.get(which).activityInfo.name);
                        activity.startActivity(sendIntent);

                        // Closing the chooser after launch leaves the user in the mail app.
                        dialog.dismiss();
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The title is set only when non-null and non-empty; otherwise the dialog shows no
            // title.
            if (dialogTitle != null && dialogTitle.length() > 0)
            {
                builder.setTitle(dialogTitle);
            }
            DialogInterface.OnClickListener clickListener = new DialogButtonListener();
            builder.setNegativeButton(R.string.cancel, clickListener);
            // checkedItem -1 starts with no row selected. A tap on any row launches immediately
            // rather than waiting for a confirm button.
            builder.setSingleChoiceItems(adapter, -1, clickListener);

            AlertDialog selectEmail = builder.create();
            result = selectEmail;
        }

        return result;
    }
}
