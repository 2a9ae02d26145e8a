package com.garrotor.droid.journalcourier;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.garrotor.droid.journalcourier.v2.fragments.VerveFragment;

import java.util.List;

/**
 * This interface should be implemented by all the publishers which extend the application
 * It provides methods to get the publisher specific settings for the global settings and
 * the custom fragments for the particular publisher.
 */
public interface Publisher {

  /**
   * Returns a fragment that should publish data related to the provided uri
   *
   * @param uri Uri of the data we want to lookup
   *
   * @return the Fragment that can be used for that data
   */
   VerveFragment getFragmentFor(Uri uri);

  /**
   * Return a list of publisher specified views that will be added to the global settings
   * @param context
   * @return a list of publisher specific settings
   */
   List<View> getPublisherSpecificSettings(Context context);

  /**
   * Restore (set to the default) all publisher specific settings
   */
  void resetPublisherSpecificSettings();
}
