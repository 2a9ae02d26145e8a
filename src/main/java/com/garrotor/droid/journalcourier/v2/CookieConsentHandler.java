/*
 * Decides whether to show an EU cookie-consent banner and remembers that decision in private
 * shared preferences. The ShowBanner flag starts true and is set false once the banner is
 * dismissed, or when there is no policy text. handleBanner inflates the banner from a ViewStub
 * only when the flag is true, policy text exists and the current locale qualifies, then positions
 * it from the eu_display string. The static showBanner and hideBanner let other screens read the
 * same flag and hide a banner that is already inflated.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.garrotor.droid.journalcourier.R;

import java.util.Locale;

public class CookieConsentHandler {
    private static final String PREFERENCES_NAME = "EuCookieConsent";
    private static final String PREFERENCES_KEY = "ShowBanner";
    private static final boolean SHOW_DEFAULT_VALUE = true;
	private static final String BANNER_TOP = "banner-top";
	private static final String BANNER_MIDDLE = "banner-middle";
    
    public void handleBanner(final View rootView) {
        final SharedPreferences settings =
                VerveApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        boolean bannerShown = settings.getBoolean(PREFERENCES_KEY, SHOW_DEFAULT_VALUE);
        if (bannerShown) {
        	String euPolicyText = rootView.getContext().getString(R.string.eu_policy_text);
        	
        	if (TextUtils.isEmpty(euPolicyText)) {
        		// we don't need to show banner if no policy text
        		setAlreadyShown(settings);
        	} else if (showBasedOnLocales(rootView)) {
        		final ViewStub bannerStub = (ViewStub) rootView.findViewById(R.id.cookie_consent_banner);
        		final View banner = bannerStub.inflate();
        		
        		handleBannerPosition(banner);        		

        		final View close = banner.findViewById(R.id.close_banner);
        		close.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				setAlreadyShown(settings);
        				banner.setVisibility(View.GONE);
        			}
        		});
        	}
        }
    }
    
    private void setAlreadyShown(SharedPreferences settings) {
    	SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFERENCES_KEY, !SHOW_DEFAULT_VALUE);
		// apply writes to disk asynchronously but updates the in-memory value at once, so
		// showBanner sees false straight away.
		editor.apply();
    }
    
    private boolean showBasedOnLocales(final View rootView) {
    	boolean canShow = false;
		String locales = rootView.getContext().getString(R.string.eu_locales);
		// A blank locale list shows the banner for every locale.
		if (TextUtils.isEmpty(locales.trim())) {
			canShow = true;
		} else {
			Locale current = rootView.getResources().getConfiguration().locale;
			canShow = canShowBanner(current, TextUtils.split(locales, ","));
		}
		return canShow;
    }
    
	// Shows the banner if any configured locale is malformed, invalid or matches the current one
	private boolean canShowBanner(Locale current, String[] locales) {
		// Example with the current locale en_GB: "de-DE,en-GB" shows the banner on the second
		// entry, and "de-DE,fr-FR" hides it. "de-DE,xx" shows it, because "xx" splits into one
		// part and returns before any later entry is checked. Entries may use either - or _
		// between language and country.
		boolean result = true;
		for (String str : locales) {
			String[] parts = TextUtils.split(str, "-");
			if (parts == null || parts.length < 2) {
				parts = TextUtils.split(str, "_");
				if (parts == null || parts.length < 2) {
					return result;
				}
			}
			
			Locale locale = new Locale(parts[0], parts[1]);
			if (!VerveUtils.isValidLocale(locale) || 
					(locale.getLanguage().equalsIgnoreCase(current.getLanguage())
							&& locale.getCountry().equalsIgnoreCase(current.getCountry()))) {
				return result;
			}
		}
		
		result = false;
		return result;
	}
	
	private void handleBannerPosition(final View banner) {
		String display = banner.getContext().getString(R.string.eu_display);
		if (!TextUtils.isEmpty(display)) {
			int rule = -1;
			if (BANNER_TOP.equalsIgnoreCase(display)) {
				rule = RelativeLayout.ALIGN_PARENT_TOP;
			} else if (BANNER_MIDDLE.equalsIgnoreCase(display)) {
				rule = RelativeLayout.CENTER_IN_PARENT;
			}
			
			// Any other eu_display value, or an empty one, leaves the placement from the layout
			// unchanged.
			if (rule != -1) {
				// The cast requires the banner's parent to be a RelativeLayout.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
				// default is bottom, so we need to reset it here
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(rule);
				if (rule == RelativeLayout.ALIGN_PARENT_TOP) {
					// top margin keeps the top bar visible
					params.topMargin = banner.getResources().getDimensionPixelSize(R.dimen.top_bar_height);
				}
				banner.setLayoutParams(params);
			}
		}
	}
	
	public static boolean showBanner() {
        final SharedPreferences settings =
                VerveApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(PREFERENCES_KEY, SHOW_DEFAULT_VALUE);
	}
	
	public static void hideBanner(final View rootView) {
		if (!showBanner()) {
			// Finds the banner by its inflated id; when it was never inflated in this view tree
			// the lookup is null and nothing changes.
			View bannerView = rootView.findViewById(R.id.cookie_consent_banner_infl);
			if (bannerView != null) {
				bannerView.setVisibility(View.GONE);
			}
		}
	}
}
