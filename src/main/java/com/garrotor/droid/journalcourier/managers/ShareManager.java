/*
 * Opens dialer, messaging and browser apps from a URL, and shows the email and share dialogs. Each
 * open method builds an implicit intent from the parsed URL. When no installed app can handle that
 * intent, it shows an OK error dialog instead of throwing.
 */
package com.garrotor.droid.journalcourier.managers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveUtils;
import com.garrotor.droid.journalcourier.v2.fragments.SendEmailDialogFragment;
import com.garrotor.droid.journalcourier.v2.fragments.ShareDialogFragment;

public class ShareManager {
	
	/**
	 * Created eagerly when the class loads; the instance holds no state.
	 */
	private static ShareManager me = new ShareManager();
	
	public static ShareManager getInstance() {
		return me;
	}

	public void openDialer(String url,Context context) {
		try {
			// ACTION_DIAL fills in the dialer without placing the call.
			Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
			dialerIntent.setData(Uri.parse(url));
			context.startActivity(dialerIntent);
		}
		catch(ActivityNotFoundException ex) {
			VerveUtils.showDialogOK(context.getString(R.string.error_title),context.getString(R.string.error_there_are_no_apps_configured_to_dial_number),context);
		}
	}

	public void openSMSApp(String url, Context context) {
		try {
			// ACTION_SENDTO sends to the recipient encoded in the URI.
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
			smsIntent.setData(Uri.parse(url));
			context.startActivity(smsIntent);
		}
		catch(ActivityNotFoundException ex) {
			VerveUtils.showDialogOK(context.getString(R.string.error_title),context.getString(R.string.error_there_are_no_apps_configured_to_send_messages),context);
		}
	}

	public void openBrowser(String url,Context context) {
		try {
			Intent browserIntent= new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			context.startActivity(browserIntent);
		}
		catch(ActivityNotFoundException ex) {
			VerveUtils.showDialogOK(context.getString(R.string.error_title),
					context.getString(R.string.error_there_are_no_apps_configured_to_open_web_page),
					context);
			// Unlike the other open methods, this one also logs the failure.
			Logger.logDebug("Opening browser failed. No supporting activities.");
		}
	}

	public void sendEmail(FragmentManager fragmentManager, String to, String subject, String content, String imageFilePath, String shareType) {
		String[] recipients = null;
		try{
			// Semicolons become commas and spaces are not trimmed, so "a;b, c" gives ["a", "b", "
			// c"].
			recipients = to.replace(';',',').split(",");
		}
		catch(Exception ex) {}
		SendEmailDialogFragment share = SendEmailDialogFragment.newInstance(recipients,subject,content,imageFilePath,shareType);
		share.show(fragmentManager,null);
	}

	public void share(FragmentManager fragmentManager, DisplayBlock displayBlock, ContentItem item) {
		// The dialog receives both the block and the item; no tag is set, so it cannot be looked
		// up by tag later.
		ShareDialogFragment share = ShareDialogFragment.newInstance(displayBlock, item);
		share.show(fragmentManager, null);
	}

}
