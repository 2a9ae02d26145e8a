/*
 * Public entry point of the content API. It covers registration and locales; content, hierarchy
 * and search requests; saving stories and media; page-view reporting; location lookups;
 * preferences; and the ad API. Request methods take a listener and return void, so their results
 * arrive through that listener. The report and save calls take no listener and give no result
 * back.
 */
package com.garrotor.capi;

import android.location.Location;

import com.garrotor.advert.VerveAdApi;

public interface Verve {

  void flushPageviews();

  void save(ContentItem item, boolean saveVideo);

  void unsave(ContentItem item, boolean saveVideo);

  boolean isCachedHierarchyObsolete();

  void getMedia(MediaListener listener, boolean retainCachedData);

  void saveMedia(MediaItem mediaItem, int smWidth, int smHeight, int lgWidth, int lgHeight);

  void unsaveMedia(MediaItem item);

  void isMediaSaved(IsMediaSavedListener listener, String guid);

  void getFullImagePath(MediaListener listener, String url, int width, int height);

  Locale getLocale();

  void setLocation(Location mLocation);

  CapiStatusListener getCapiStatusListener();

  /**
   * Coordinate and postal-code forms of the same lookup, both answered through a
   * QueryLocationListener.
   */
  void queryLocation(QueryLocationListener listener, double latitude, double longitude);

  void queryLocation(QueryLocationListener listener, String postal);

  void setCapiStatusListener(CapiStatusListener capiStatusListener);

  void getLiveStreamingItem(LiveStreamingItemListener liveStreamItemListener, Locale locale);

  void search(SearchRequest request, SearchListener searchListener);

  /**
   * The four getContent overloads take either one request or an array, each with or without a
   * maxAge.
   */
  void getContent(ContentRequest[] requests, long maxAge, ContentListener contentListener);

  void getContent(ContentRequest request, long maxAge, ContentListener contentListener);

  void getContent(ContentRequest request, ContentListener contentListener);

  void getContent(ContentRequest[] requests, ContentListener contentListener);

  void getContentWithHighlight(ContentRequest request, long maxAge, ContentListener contentListener);

  void getContentWithHighlight(ContentRequest request, ContentListener contentListener);

  void contentLookup(ContentLookupRequest contentRequestFromOffers, ContentLookupListener
      contentLookupListener);

  void getContetHierarchy(HierarchyListener hierarchyListener);

  /**
   * A RegistrationListener can also be told that a locale is needed, getting the choices through
   * onRegistrationLocaleNeeded; the second overload takes a Locale up front.
   */
  void registerWithVerve(RegistrationListener registrationListener);

  void registerWithVerve(Locale locale, RegistrationListener registrationListener);

  void reportMediaView(ContentItem item, MediaItem mediaDetail);

  void reportContentListing(DisplayBlock block);

  void reportContentView(DisplayBlock displayBlock, ContentItem item);

  void reportCustomView(String partnerViewName, Integer displayBlockId, Integer reportReferrerId);

  boolean isRegistered();

  void close();

  void setPrefrences(UserPreferences preferences);

  UserPreferences getUserPreferences();

  void getLocales(LocaleListener localeListener);

  void reset();

  VerveAdApi getAdApi();

  ApiInfo getApiInfo();

  public String getDeviceId();
}
