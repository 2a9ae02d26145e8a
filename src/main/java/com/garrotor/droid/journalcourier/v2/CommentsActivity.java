/*
 * Shows a story's comment thread in a web fragment. The launch intent carries the story title, URL
 * and a content cache key, while user preferences supply a Disqus forum name and an optional URL
 * rewrite rule. onVCreate rewrites the story URL with getStoryUrl, hosts a StaticLinkFragment and
 * reports the cached display block. getCommentsHtml then fills an HTML asset template from the
 * stored ids, title and URL, preferring Disqus whenever the disqus_comments preference is set.
 */
package com.garrotor.droid.journalcourier.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garrotor.capi.DisplayBlock;
import com.garrotor.capi.UserPreferences;
import com.garrotor.droid.journalcourier.R;
import com.garrotor.droid.journalcourier.common.EventLogger;
import com.garrotor.droid.journalcourier.managers.ContentApiManager;
import com.garrotor.droid.journalcourier.managers.ContentCacheHandler;
import com.garrotor.droid.journalcourier.v2.fragments.StaticLinkFragment;
import com.garrotor.droid.journalcourier.v2.weather.WeatherIconView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentsActivity extends VerveFragmentActivity {
    
    private static final String TAG_URL_FRAGMENT = "urlcontent";

    private static final String INTENT_STORY_URL = "CommentsActivity.StoryUrl";
    private static final String INTENT_STORY_TITLE = "CommentsActivity.StoryTitle";
    
    private EventLogger eventLogger;
    private String disqus_id;
    private String facebook_id;
    private String storyTitle;
    private String storyUrl;
    private StaticLinkFragment fragment;
    private View linkButtonsContainer;
    
    public static Intent createIntent(String storyTitle, String storyUrl, String contentCacheKey, Context context) {
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra(INTENT_STORY_TITLE, storyTitle);
        intent.putExtra(INTENT_STORY_URL, storyUrl);
        // This extra key must match the one read by the cache handler in onVCreate, or the cached
        // display block cannot be found.
        intent.putExtra("ContentApiManager.VerveActivityCacheId", contentCacheKey);
        return intent;
    }

    @Override
    protected void onVCreate(Bundle savedInstanceState) {
        super.onVCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);
        
    	eventLogger = VerveApplication.getInstance().getEventLogger();
        
        // The handler answers with the cache key from the intent; the getContentCache call near
        // the end of onVCreate uses it to reach the display block that is reported.
        ContentCacheHandler contentCacheHandler = new ContentCacheHandler() {
            @Override
            public String getContentCacheKey() {
                return getIntent().getStringExtra("ContentApiManager.VerveActivityCacheId");
            }
        };
        
        UserPreferences prefs = VerveApplication.getInstance().getCAPI().getUserPreferences();
        // Null when the preference is absent, which makes getCommentsHtml fall back to the
        // Facebook template.
        disqus_id = prefs.getValue("disqus_comments", null);
        facebook_id = getString(R.string.facebook_app_id);
        
        String comment_url_formatter = prefs.getValue("comment_url_formatter", null);
        
        storyTitle = getIntent().getStringExtra(INTENT_STORY_TITLE);
        // The rewritten URL is stored in the field that getCommentsHtml later embeds in the HTML.
        storyUrl = getStoryUrl(comment_url_formatter, getIntent().getStringExtra(INTENT_STORY_URL));
        
		eventLogger.logDebugContent("CommentsActivity-onVCreate", "Story url:  " + storyUrl);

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
        txt.setText(R.string.comments);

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
        
        final ContentApiManager.ContentCache contentCache = contentCacheHandler.getContentCache();
        final DisplayBlock displayBlock = contentCache.getDisplayBlock();

        VerveApplication.getInstance().getCAPI().reportContentChanged(displayBlock, this);
    }
    
    /**
     * Rewrites the URL only when a formatter is set, splits into exactly two parts and its regex
     * matches the whole URL; otherwise the URL comes back unchanged. In the template a backslash
     * followed by one digit n becomes capture group n+1, and every other character is copied.
     * Example: regex "(\w+)-(\d+)", template "id\1" and URL "news-42" match, \1 becomes group 2
     * "42", giving "id42".
     */
    private String getStoryUrl(String comment_url_formatter, String storyUrl)
    {
		if (comment_url_formatter != null && comment_url_formatter.length() > 0) {
	    	// split drops trailing empty strings, so "regex;;;" yields one part and, like a
	    	// formatter with two separators, is rejected as invalid.
	    	String arr[] = comment_url_formatter.split(";;;");
	    	if (arr.length == 2) {
	    		eventLogger.logDebugContent("CommentsActivity-getStoryUrl",
	    				"Comment formater url, regex: \"" + arr[0] + "\", template: \"" + arr[1] + "\"");
	    		
	    		String template = arr[1];	    		
	    		Pattern paternRegex = Pattern.compile(arr[0]);
	    		Matcher matched = paternRegex.matcher(storyUrl);
	
	    		// matches() requires the whole URL to match the regex, not just a substring of it.
	    		if (matched.matches()) {
	    			
	    			StringBuilder ret = new StringBuilder();
	    			
	    			for(int i = 0; i < template.length(); i++)
	    			{
	    				char ch = template.charAt(i);
	    				
	    				if (ch == '\\' && i + 1 < template.length() && Character.isDigit(template.charAt(i + 1)))
	    				{
	    					int digit = Character.getNumericValue(template.charAt(i + 1));

	    					digit++;	// template digits start at zero, group 0 is the whole match
	    					
	    					// A digit naming a group beyond the regex's group count makes group()
	    					// throw; the whole rewrite is then abandoned and the original URL
	    					// returned, never a partial result.
	    					try {
	    						ret.append(matched.group(digit));
	    						// Skips the digit just consumed so it is not also copied as a
	    						// literal.
	    						i++;
	    					} catch (Exception e)
	    					{
	    						eventLogger.logErrorContent("CommentsActivity-getStoryUrl",
	    								"Invalid template, returning original story url");
	    						return storyUrl;
	    					}
	    				} else {
	    					ret.append(ch);
	    				}
	    			}
	    			
	    			storyUrl = ret.toString();
	    		}
	    	} else {
	    		eventLogger.logErrorContent("CommentsActivity-getStoryUrl",
	    				"Invalid comment_url_formatter (should be \"<regex>;;;<template>\")");
	    	}
    	}
		
		return storyUrl;
    }
    
    /**
     * Returns an empty string when neither id is set; a non-null disqus_id wins over the Facebook
     * id.
     */
    public String getCommentsHtml()
    {
    	String snCommentsHTML = "";
    	
    	if (disqus_id != null)
    	{
    		snCommentsHTML = VerveUtils.readAsset("v2_disqus_comments.html");
    		snCommentsHTML = snCommentsHTML.replace("###FORUMNAME###", disqus_id);
    		// Backslashes are escaped before single quotes so the backslashes added for quotes are
    		// not doubled: O'Brien becomes O\'Brien and a\b becomes a\\b.
    		snCommentsHTML = snCommentsHTML.replace("###THREADTITLE###", storyTitle != null ? storyTitle.replace("\\", "\\\\").replace("'", "\\'") : "");
    		snCommentsHTML = snCommentsHTML.replace("###THREADURL###", storyUrl != null ? storyUrl : "");
    	}
    	else if (facebook_id != null)
    	{
    		snCommentsHTML = VerveUtils.readAsset("v2_facebook_comments.html");
    		snCommentsHTML = snCommentsHTML.replace("###FACEBOOKAPPID###", facebook_id);
    		snCommentsHTML = snCommentsHTML.replace("###THREADURL###", storyUrl != null ? storyUrl : "");
    	}
    	
    	return snCommentsHTML;
    }
    
    public View getLinkButtonsContainer() {
    	return linkButtonsContainer;
    }
    
    @Override
	public void onBackPressed() {
		// Back is offered to the fragment first; the activity finishes only when the fragment does
		// not consume it.
		if (!fragment.onBackKeyPressed())
			finish();
	}
	
	@Override
	public Object onGetSystemService(String name) {
		return fragment != null ? fragment.onGetSystemService(name) : null;
	}
}
