/*
 * Shows a chooser of the apps that accept a plain-text ACTION_SEND intent, then shares a content
 * item through the app the user picks. newInstance sets the item and its analytics block. If the
 * fragment was recreated, onCreateDialog first restores both objects through checkData from a CAPI
 * cache, which onSaveInstanceState fills. It then builds the share text and lists the matching
 * activities. On a pick it reports the share, adjusts the text for some targets and opens that
 * activity directly. A static flag shared by all instances stops show(FragmentManager, String)
 * from opening a second dialog until the current one is dismissed or destroyed.
 */
package com.garrotor.droid.journalcourier.v2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrotor.capi.ContentItem;
import com.garrotor.capi.DisplayBlock;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

import java.util.List;

public class ShareDialogFragment extends DialogFragment {

	private ContentItem item;
	private DisplayBlock displayBlock;
	
	/**
	 * Static, so it is shared by every instance in the process. It is set only in
	 * show(FragmentManager, String) and cleared in dismiss and onDestroy.
	 */
	private static boolean isShowing;
	
	/**
	 * Create a new Share dialog fragment.
	 * @param displayBlock analytics object, just need to pass it back to CAPI
	 * @param item content item
	 * @return new fragment
	 */
	public static ShareDialogFragment newInstance(DisplayBlock displayBlock, ContentItem item) {
		// The fields are set directly rather than through an arguments bundle, so they are null
		// after the system recreates the fragment. checkData covers that case.
		ShareDialogFragment fragment = new ShareDialogFragment();
		fragment.displayBlock = displayBlock;
		fragment.item = item;
		return fragment;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		// show the share dialog only while no other one is showing
		if (!isShowing) {
			isShowing = true;
			super.show(manager, tag);
		}
	}
	
	/**
	 * Returns -1 in place of a back stack id when the show is skipped.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// skip showing while a share dialog is already showing
		return isShowing ? -1 : super.show(transaction, tag);
	}
	
	@Override
	public void onDestroy() {
		isShowing = false;
		super.onDestroy();
	}
	
	@Override
	public void dismiss() {
		isShowing = false;
		super.dismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// restore data if after rotation
		final boolean isSuccess = checkData();
		
		// If either object could not be restored, the fragment dismisses itself. It still returns
		// the default Dialog, because this method must return one.
		if (!isSuccess) {
			dismiss();
			return super.onCreateDialog(savedInstanceState);
		}

		final PackageManager pm = VerveApplication.getInstance().getPackageManager();
		
		final Context context = getActivity();
		final String appName = context.getString(R.string.app_name);
		final String appLink = String.format("https://play.google.com/store/apps/details?id=%s",
				VerveApplication.getInstance().getPackageName());
		
		// The four format arguments go to share_body in this order: item title, item link, app
		// name, store link.
		final String body = context.getString(R.string.share_body,
				item.getTitle(), item.getLink(), appName, appLink); 	

		final String title = context
				.getString(R.string.share_title, appName, item.getTitle());

		Logger.logDebug("Sharing with title:" + title + ", and body:" + body);

		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		// An empty result means no installed activity handles a plain-text send, so an error
		// dialog is shown instead of the chooser.
		final List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
		if (activityList.size() == 0) {
			VerveUtils.showDialogOK(context.getString(R.string.error_title),
					context.getString(R.string.error_there_are_no_apps_configured_to_share),
					context);
			Logger.logDebug("Sharing failed. No supporting activities.");
			dismiss();
			return super.onCreateDialog(savedInstanceState);
		}
		
		// list adapter showing the available share targets
		final ListAdapter adapter = new ArrayAdapter<ResolveInfo>(context,
				R.layout.share_row, activityList) {
			// Inflates a fresh row on every call and ignores convertView. Each row's icon and
			// label are loaded from that position's ResolveInfo through pm.
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View row = ((Activity) getContext()).getLayoutInflater()
						.inflate(R.layout.share_row, null);
				ImageView icon = (ImageView) row.findViewById(R.id.imgShare);
				icon.setImageDrawable(getItem(position).loadIcon(pm));
				TextView label = (TextView) row.findViewById(R.id.textShare);
				label.setText(getItem(position).loadLabel(pm).toString());
				return row;
			}
		};

		// listener for buttons and the selected share target
		class MyOnClickListener implements DialogInterface.OnClickListener {

			public void onClick(DialogInterface dialog, int which) {

				// For buttons, which is a DialogInterface button constant. For list items, which
				// is the item's position.
				if (which == DialogInterface.BUTTON_POSITIVE)
					dialog.dismiss();
				else if (which == DialogInterface.BUTTON_NEGATIVE)
					dialog.dismiss();
				else {
					// The adapter is built on activityList, so which indexes straight into it.
					final ActivityInfo resolveInfo = activityList.get(which).activityInfo;
					final String packageName = resolveInfo.packageName;
					String bodyText = body;

					// Matches on substrings of the package name. A package containing "twitter"
					// gets the shorter share_twitter text with the title and link. One containing
					// "bluetooth" gets only the link. All others get the full body.
					if (packageName.contains("twitter"))
						bodyText = context.getString(R.string.share_twitter,
								item.getTitle(), item.getLink());
					else if (packageName.contains("bluetooth"))
						bodyText = item.getLink();
					
					final String shareVendor = activityList.get(which).loadLabel(pm).toString();
					
					// report click to Verve API
					VerveApplication.getInstance().getCAPI().reportSharing(displayBlock, item, shareVendor);	
					
					// A new intent is built so the subject and the chosen text can be attached.
					// Setting the class name opens the picked activity without a second system
					// chooser.
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					sharingIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

					// target the selected activity directly
					sharingIntent.setClassName(resolveInfo.packageName,
							activityList.get(which).activityInfo.name);

					context.startActivity(sharingIntent);
					dialog.dismiss();
				}
			}
		};
		
		MyOnClickListener clickListener = new MyOnClickListener();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.share_using_);
		builder.setNegativeButton(R.string.cancel, clickListener);
		// Passing -1 means no item starts checked, so each tap on a row reaches the listener as a
		// fresh selection.
		builder.setSingleChoiceItems(adapter, -1, clickListener);
		return builder.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// save data on rotation
		VerveApplication.getInstance().getCAPI().setCachedShareDisplayBlockOnOrientation(displayBlock);
		VerveApplication.getInstance().getCAPI().setCachedShareContentItemOnOrientation(item);
	}
	
	/**
	 * Fills only the fields that are null, then clears both cache entries in every case, so a
	 * cached pair is used at most once. Returns true only when both objects are present.
	 */
	private boolean checkData() {
		// restore objects if they are null
		if (displayBlock == null) 
			displayBlock = VerveApplication.getInstance().getCAPI().getCachedShareDisplayBlockOnOrientation();
		
		if (item == null)
			item = VerveApplication.getInstance().getCAPI().getCachedShareContentItemOnOrientation();
		
		// memory cleanup
		VerveApplication.getInstance().getCAPI().setCachedShareDisplayBlockOnOrientation(null);
		VerveApplication.getInstance().getCAPI().setCachedShareContentItemOnOrientation(null);
		
		return displayBlock != null && item != null;
	}
	
}
