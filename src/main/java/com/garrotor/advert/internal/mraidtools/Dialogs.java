package com.garrotor.advert.internal.mraidtools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The dialogs the ad bridges show: a yes/no confirmation and a cancellable progress dialog.
 */
public final class Dialogs {

    /** Hears the answer of a confirmation dialog. */
    public interface ConfirmationDialogListener {
        void onConfirmed();

        void onCancel();
    }

    /** Hears that a progress dialog was cancelled. */
    public interface ProgressDialogListener {
        void onCancel();
    }

    private Dialogs() {
    }

    public static void showConfirmationDialog(Context context, final ConfirmationDialogListener listener, String message,
                                              String yes, String no) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirmed();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    /** A progress dialog (not yet shown) whose cancel button and back key tell the listener. */
    public static ProgressDialog createProgressDialog(Context context, final ProgressDialogListener listener, String message,
                                                      String cancel) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.cancel();
            }
        });
        return dialog;
    }
}
