/*
 * Negative partner module ids for fixed app screens such as search, settings and saved items; the
 * fields are static but not final.
 */
package com.garrotor.capi;

public final class PartnerModules {
  public static int TOP_LEVEL = -301;
  public static int CATEGORY_INDEX = -302;
  public static int SEARCH = -303;
  public static int ABOUT = -304;
  public static int LEGAL = -305;
  public static int SETTINGS = -306;
  public static int SAVED_STORIES = -310;
  public static int SAVED_PHOTOS = -311;
  public static int SAVED_VIDEOS = -312;
}
