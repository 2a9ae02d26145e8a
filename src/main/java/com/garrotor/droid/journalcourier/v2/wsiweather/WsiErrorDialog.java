package com.garrotor.droid.journalcourier.v2.wsiweather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garrotor.droid.journalcourier.R;

/** Tells that the radar map can't load its data without a connection; the listener hears when it closes. */
public class WsiErrorDialog extends DialogFragment {

	private DialogInterface.OnDismissListener onDismissListener;

	public static WsiErrorDialog newInstance(DialogInterface.OnDismissListener onDismissListener) {
		WsiErrorDialog dialog = new WsiErrorDialog();
		dialog.onDismissListener = onDismissListener;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.wsi_error_title)
				.setMessage(R.string.video_error_no_connection)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}
}
