/*
 * Fallback Publisher that maps a Uri to a fragment class by a naming rule and adds no settings of
 * its own.
 */
package com.garrotor.droid.journalcourier;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.garrotor.droid.journalcourier.v2.VerveApplication;
import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;

import java.util.Collections;
import java.util.List;

/**
 * Default Publisher implemented to support default fragment generation & navigation
 *
 */
public class DefaultPublisher implements Publisher {

  public DefaultPublisher() {
    // Empty constructor
  }

  @Override
  public VerveFragment getFragmentFor(Uri uri) {
    StringBuilder builder = new StringBuilder(this.getClass().getPackage().getName());
    builder.append(".");
    for(String segment : uri.getPathSegments()) {
      if(segment.length() >= 1) {
        builder.append(Character.toUpperCase(segment.charAt(0))).append(segment.substring(1));
      }
    }
    builder.append("Fragment");

    String clazzName = builder.toString();
    VerveFragment fragment = null;
    VerveApplication.getInstance().getEventLogger().logDebugOther("Configuration", "Looking for fragment: , for Uri: " + uri);
    try {
      Class<?> clazz = Class.forName(clazzName);
      fragment = (VerveFragment) clazz.newInstance();
    } catch (Exception ex) {
      VerveApplication.getInstance().getEventLogger().logWarningOther("Configuration", "Could not create custom fragment. Missing publisher customization?: " + ex.getMessage());
    }
    
    return fragment;
  }

  @Override
  public List<View> getPublisherSpecificSettings(Context context) {
    // Collections.emptyList is immutable, so callers cannot add to the result.
    return Collections.emptyList();
  }

  @Override
  public void resetPublisherSpecificSettings() {
    // nothing to do here
  }

}
