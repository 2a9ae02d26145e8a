/*
 * A dialog fragment that builds its three answer buttons at runtime inside the inflated layout.
 * Each button is tagged with a RateAppType so that one onClick can route every press. RateApp
 * supplies the settings through setDialogSettings before show, and they are saved into instance
 * state so a recreated fragment restores them; the listener is not saved. Every click reports the
 * action, updates RateApp's stored state, notifies the listener's onClose and dismisses.
 * Cancelling is treated the same as "Later".
 */
package com.garrotor.droid.journalcourier.v2.rateapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.Logger;
import com.garrotor.droid.journalcourier.managers.PageviewHandler;
import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.VerveUtils;

public class RateAppDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String SAVED_SETTINGS = "dialog_fragment_saved_settings";

    private RateApp.RateAppListener rateAppListener;

    private RateAppDialogSettings settings;

    private enum RateAppType {
        UNKNOWN,
        POSITIVE,
        NEGATIVE,
        NEUTRAL,
    }

    public RateAppDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rate_app_dialog, container, false);

        // After recreation the setter is not called again, so saved state is the only source of
        // settings here.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_SETTINGS))
            settings = savedInstanceState.getParcelable(SAVED_SETTINGS);

        // Hiding the title must happen before the dialog's content is set, which is why it is done
        // while the view is created.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        // With the default of false, back presses and outside touches do not dismiss the dialog,
        // so onCancel does not run.
        setCancelable(settings.getCancelable());
        TextView textViewMessage = (TextView) rootView.findViewById(R.id.textViewTitle);
        textViewMessage.setText(settings.getMessageText(getContext()));
        LinearLayout contentView = (LinearLayout) rootView.findViewById(R.id.contentView);

        Button buttonPositive = new Button(context);
        buttonPositive.setText(settings.getPositiveText(context));
        buttonPositive.setTag(RateAppType.POSITIVE);
        buttonPositive.setOnClickListener(this);
        Button buttonNegative = new Button(context);
        buttonNegative.setText(settings.getNegativeText(context));
        buttonNegative.setTag(RateAppType.NEGATIVE);
        buttonNegative.setOnClickListener(this);
        Button buttonNeutral = new Button(context);
        buttonNeutral.setText(settings.getNeutralText(context));
        buttonNeutral.setTag(RateAppType.NEUTRAL);
        buttonNeutral.setOnClickListener(this);

        // The buttons are added in the order positive, neutral, negative, not the order they were
        // created in.
        contentView.addView(buttonPositive);
        contentView.addView(buttonNeutral);
        contentView.addView(buttonNegative);
        return rootView;
    }

    public void setRateAppListener(RateApp.RateAppListener listener) {
        rateAppListener = listener;
    }

    public void setDialogSettings(RateAppDialogSettings rateAppDialogSettings) {
        this.settings = rateAppDialogSettings;
    }

    @Override
    public void onClick(View view) {
        RateAppType type;
        // A tag that is not a RateAppType fails the cast and is mapped to UNKNOWN, which only logs
        // before the common close path.
        try {
            type = (RateAppType) view.getTag();
        } catch (Exception e) {
            type = RateAppType.UNKNOWN;
        }
        switch (type) {
            case POSITIVE:
                VerveApplication.getInstance().getCAPI().reportRateAppAction(PageviewHandler.RateAppAction.POSITIVE);
                // The prompt is marked permanently answered before the store is opened, which
                // freezes the session counter and makes shouldShowRateDialog false.
                RateApp.setRateAppShown(true);
                Context context = getContext();
                Intent intentToAppStore = new Intent(Intent.ACTION_VIEW);
                intentToAppStore.setData(Uri.parse(VerveUtils.getStoreUrl(getContext())));
                context.startActivity(intentToAppStore);
                break;
            case NEGATIVE:
                VerveApplication.getInstance().getCAPI().reportRateAppAction(PageviewHandler.RateAppAction.NEGATIVE);

                RateApp.setRateAppShown(true);
                // RateApp's listener uses this to open a support email.
                if (rateAppListener != null)
                    rateAppListener.onNoClicked();

                break;
            case NEUTRAL:
                VerveApplication.getInstance().getCAPI().reportRateAppAction(PageviewHandler.RateAppAction.NEUTRAL);
                // Defers the prompt instead of closing it for good, so it can return after the
                // remind date.
                RateApp.setLater();
                break;
            default:
                Logger.logDebug("Type: " + type.toString());
                break;
        }
        // Runs for every branch, including UNKNOWN, so RateApp's showing flag is always cleared
        // before the dismiss.
        if (rateAppListener != null) {
            rateAppListener.onClose();
        }
        dismiss();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only what RateAppDialogSettings writes to its parcel survives this round trip.
        outState.putParcelable(SAVED_SETTINGS, settings);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is reported as NEUTRAL and handled exactly like the "Later" button.
        VerveApplication.getInstance().getCAPI().reportRateAppAction(PageviewHandler.RateAppAction.NEUTRAL);

        RateApp.setLater();
    }
}
