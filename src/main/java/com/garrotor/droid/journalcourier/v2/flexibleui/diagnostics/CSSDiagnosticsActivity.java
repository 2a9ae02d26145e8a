/*
 * Screen for trying remote CSS: the user enters a URL and a refresh interval in seconds, then
 * either triggers one download or switches periodic downloading on and off through the app's
 * FlexibleUiHandler. The typed values and the on/off state are saved in SettingsManager before
 * each action, so the screen reopens with them. An auto refresh left enabled is started again when
 * the screen is created, unless the handler already reports one in progress.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui.diagnostics;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.SettingsManager;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveFragmentActivity;
import com.garrotor.droid.journalcourier.v2.flexibleui.FlexibleUiHandler;

public class CSSDiagnosticsActivity extends VerveFragmentActivity {

	private EditText cssUrl;
	private EditText refreshTime;
	private Button autoRefreshButton;

	@Override
	protected void onVCreate(Bundle savedInstanceState) {
		super.onVCreate(savedInstanceState);
		setContentView(R.layout.css_diagnostics_activity);

		TextView titleText = (TextView) findViewById(R.id.textLeft);
		titleText.setText(getString(R.string.css_diagnostics));

		ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final SettingsManager settings = SettingsManager.getInstance();

		cssUrl = (EditText) findViewById(R.id.css_url);
		cssUrl.setText(settings.getCSSDiagnosticsUrl());

		refreshTime = (EditText) findViewById(R.id.css_refresh_time);
		refreshTime.setText(String.valueOf(settings.getCSSDiagnosticsRefreshTime()));

		final FlexibleUiHandler handler = VerveApplication.getInstance().getFlexibleUiHandler();

		final View refreshButton = findViewById(R.id.button_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				storeSettings();
				handler.diagnosticsRefresh(cssUrl.getText().toString());
			}
		});

		autoRefreshButton = (Button) findViewById(R.id.button_polling);
		final boolean enabled = settings.isCSSAutoRefreshEnabled();
		updateAutoRefreshText(enabled);
		// Manual refresh is disabled whenever auto refresh is on, both here and in the toggle
		// below.
		refreshButton.setEnabled(!enabled);
		// Resumes polling left enabled from an earlier visit, but asks for it only when the
		// handler reports no auto refresh in progress.
		if (enabled && !VerveApplication.getInstance().getFlexibleUiHandler().isAutoRefreshInProgress()){
			handler.diagnosticsAutoRefresh(cssUrl.getText().toString(), getRefreshTimeVal());
		}

		autoRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				storeSettings();

				// The new state is the inverse of the stored one, so the stored setting must stay
				// in step with the button text; updateAutoRefreshText and the last line both write
				// it.
				final boolean enabled = !settings.isCSSAutoRefreshEnabled();
				updateAutoRefreshText(enabled);

				refreshButton.setEnabled(!enabled);

				if (enabled) {
					handler.diagnosticsAutoRefresh(cssUrl.getText().toString(), getRefreshTimeVal());
				} else {
					handler.stopDiagnosticsAutoRefresh();
				}

				settings.setCSSAutoRefreshEnabled(enabled);
			}


		});
	}

	private int getRefreshTimeVal(){
		// Returns -1 when the field does not parse as an integer, for example when empty or "10s";
		// that value is passed on unchanged.
		int refreshVal = -1;
		try{
			refreshVal = Integer.parseInt(refreshTime.getText().toString());
		}
		catch (NumberFormatException nfe){
			Logger.logWarning("Refresh Remote CSS: " + nfe.getMessage());
		}

		return refreshVal;
	}

	private void updateAutoRefreshText(boolean enabled) {
		// Besides changing the label, this stores the state, so each call also saves the setting.
		SettingsManager.getInstance().setCSSAutoRefreshEnabled(enabled);
		autoRefreshButton.setText(enabled ? R.string.css_disable_auto_refresh : R.string.css_enable_auto_refresh);
	}
	
	private void storeSettings(){
		storeUrlToSettings();
		storeRefreshTimeToSettings();
	}

	private void storeUrlToSettings() {
		SettingsManager.getInstance().setCSSDiagnosticsUrl(cssUrl.getText().toString());
	}

	private void storeRefreshTimeToSettings(){
		// Stored as the raw field text, not the parsed number.
		SettingsManager.getInstance().setCSSDiagnosRefreshTime(refreshTime.getText().toString());
	}
}
