/*
 * Shows a web link inside a StaticLinkFragment, using a title and URL read from the launching
 * intent. onVCreate places the fragment in the placeholder and sets up the top bar: it shows the
 * title, wires the back button, hides the weather icon and shows the link buttons. The fragment is
 * kept under a tag so a recreated activity reuses it. Back presses and system-service lookups are
 * offered to the fragment first, and getUrl and getLinkButtonsContainer expose the stored URL and
 * container.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;

public class BrowserActivity extends VerveFragmentActivity {
    
    private static final String TAG_URL_FRAGMENT = "urlcontent";
    
    private String url;

    private StaticLinkFragment fragment;
    private View linkButtonsContainer;

    /**
     * Builds the launch intent; onVCreate reads the same "title" and "url" extra keys back, so
     * both places must keep these strings in step.
     */
    public static Intent createIntent(final String title, final String url, final Context context) {
        final Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onVCreate(final Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        final String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");

        // After a configuration change the fragment manager restores the fragment under this tag,
        // so it is looked up first; adding a new one every time would stack a second copy in the
        // placeholder.
        fragment = (StaticLinkFragment) getSupportFragmentManager().findFragmentByTag(TAG_URL_FRAGMENT);
        if (fragment == null) {
        	fragment = new StaticLinkFragment();
        	getSupportFragmentManager().beginTransaction()
        			.add(R.id.fragment_placeholder, fragment, TAG_URL_FRAGMENT)
        			.commit();
        } else if (fragment.isDetached()) {
        	getSupportFragmentManager().beginTransaction()
					.attach(fragment)
					.commit();
        }
        
        final TextView txt = (TextView) findViewById(R.id.textLeft);
        txt.setText(title);

        final ImageButton buttonBack = (ImageButton) findViewById(R.id.button_back);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        WeatherIconView weatherIcon = (WeatherIconView) findViewById(R.id.weatherIcon);
        weatherIcon.setVisibility(View.GONE);
        
        linkButtonsContainer = findViewById(R.id.link_buttons_container);
        linkButtonsContainer.setVisibility(View.VISIBLE);

        // Passes no display block, because this screen is launched with only a title and a URL.
        VerveApplication.getInstance().getCAPI().reportContentChanged(null, this);
    }

	public String getUrl() {
		return url;
	}
    
    public View getLinkButtonsContainer() {
    	return linkButtonsContainer;
    }
    
    @Override
	public void onBackPressed() {
		// The fragment gets the first chance to consume back; the activity finishes only when it
		// returns false.
		if (!fragment.onBackKeyPressed())
			finish();
	}
    
	@Override
	public Object onGetSystemService(String name) {
		// Returns null while no fragment is set, that is before onVCreate has run.
		return fragment != null ? fragment.onGetSystemService(name) : null;
	}
 

    @Override
    protected boolean isHandlingLiveStreamingItem() {
        return true;
    }
}
