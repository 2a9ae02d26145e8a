/*
 * Keeps the paywall state in the private SharedPreferences file named by PAYWALL_SETTINGS. This
 * covers credentials, screen name, the time of the last login check, a remaining free count and
 * period start time for each of the general and premium tiers, and the ids of articles already
 * viewed free. The constructor parses two "count/period" strings into each tier's initial count
 * and period name. It then loads the viewed-article ids into memory and seeds any tier whose start
 * time is unset. Period names and start times are exposed through getters, but this class never
 * compares them itself.
 */
package si.garratia.paywall.townnews;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

class SettingsManager {

  static final String USERNAME = "Username";
  static final String PASSWORD = "Password";

  static final String PAYWALL_SETTINGS = "TownNewsPaywallSettings";
  static final String SCREEN_NAME = "ScreenName";
  static final String GENERAL_FREE_COUNT = "GeneralFreeCount";
  static final String PREMIUM_FREE_COUNT = "PremiumFreeCount";
  static final String GENERAL_INIT_TIME = "GeneralInitTime";
  static final String PREMIUM_INIT_TIME = "PremiumInitTime";
  static final String FREE_VIEWED_ARTICLE_COUNT = "FreeViewedArticleCount";
  /**
   * Keys are numbered from 1, so the third viewed article is stored under "FreeViewedArticle_3".
   */
  static final String FREE_VIEWED_ARTICLE_KEY = "FreeViewedArticle_%s";

  static final String DAY = "day";
  static final String WEEK = "week";
  static final String MONTH = "month";

  static final String LAST_LOGIN_CHECK = "LastLoginCheck";

  /**
   * In-memory copy of the stored ids, kept in insertion order. addFreeViewedArticle appends to
   * this list and to storage together.
   */
  private ArrayList<String> alreadyViewedFreeArticles;
  private int generalFreeCountInit;
  private String generalFreeDateVal;
  private int premiumFreeCountInit;
  private String premiumFreeDateVal;

  /**
   * Order matters here. The counts must be parsed before storeInitTime, because seeding writes
   * generalFreeCountInit and premiumFreeCountInit. The list must also exist before
   * readFreeViewedArticles fills it.
   */
  public SettingsManager(String generalFree, String premiumFree, Context context) {
    generalFreeCountInit = getCountVal(generalFree);
    generalFreeDateVal = getDateVal(generalFree);
    premiumFreeCountInit = getCountVal(premiumFree);
    premiumFreeDateVal = getDateVal(premiumFree);

    alreadyViewedFreeArticles = new ArrayList<>();
    readFreeViewedArticles(context);

    storeInitTime(context);
  }

  /**
   * For example, "5/Month" is lowercased and split into ["5", "month"], which returns "month".
   * Malformed or empty input yields "0", which is mapped to DAY.
   */
  private String getDateVal(String strIn) {
    String val = extractVal(strIn, false);
    if ("0".equals(val)) {
      val = DAY;
    }
    return val;
  }

  private int getCountVal(String strIn) {
    // A first part that is not a number, as in "abc/day", makes parseInt throw
    // NumberFormatException. Empty or malformed input gives "0", which parses to 0.
    return Integer.parseInt(extractVal(strIn, true));
  }

  /**
   * Only input with exactly one slash splits into two parts. key true takes the part before the
   * slash and false the part after. "5/day/x" or an empty part such as "5/" falls back to "0".
   */
  private String extractVal(String strIn, boolean key) {
    String defaultRet = "0";
    if (!TextUtils.isEmpty(strIn)) {
      String[] arr = TextUtils.split(strIn.toLowerCase(), "/");
      if (arr.length == 2) {
        if (key) {
          if (!TextUtils.isEmpty(arr[0])) {
            defaultRet = arr[0];
          }
        } else {
          if (!TextUtils.isEmpty(arr[1])) {
            defaultRet = arr[1];
          }
        }
      }
    }
    return defaultRet;
  }

  SharedPreferences getSettings(Context context) {
    return context.getSharedPreferences(PAYWALL_SETTINGS, Context.MODE_PRIVATE);
  }

  void storeCredentials(String username, String password, Context context) {
    SharedPreferences settings = getSettings(context);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(USERNAME, username);
    editor.putString(PASSWORD, password);
    // Both values go into a single apply, so they are written together.
    editor.apply();
  }

  String getUsername(Context context) {
    return getSettings(context).getString(USERNAME, null);
  }

  String getPassword(Context context) {
    return getSettings(context).getString(PASSWORD, null);
  }

  void storeLoginCheckTime(Context context) {
    getSettings(context).edit().putLong(LAST_LOGIN_CHECK, System.currentTimeMillis()).apply();
  }

  long getLastLoginCheck(Context context) {
    // Returns 0 when no check has ever been stored.
    return getSettings(context).getLong(LAST_LOGIN_CHECK, 0);
  }

  void clearSettings(Context context) {
    // Removes every stored key, including counts, start times and viewed ids. The in-memory list
    // keeps its entries until readFreeViewedArticles runs again.
    getSettings(context).edit().clear().apply();
  }

  void storeScreenName(String screenName, Context context) {
    getSettings(context).edit().putString(SCREEN_NAME, screenName).apply();
  }

  String getScreenName(Context context) {
    return getSettings(context).getString(SCREEN_NAME, null);
  }

  int getGeneralFreeCount(Context context) {
    return getSettings(context).getInt(GENERAL_FREE_COUNT, 0);
  }

  int getPremiumFreeCount(Context context) {
    return getSettings(context).getInt(PREMIUM_FREE_COUNT, 0);
  }

  void storeFreeCount(Context context, int val, boolean premium) {
    SharedPreferences.Editor editor = getSettings(context).edit();
    editor.putInt(premium ? PREMIUM_FREE_COUNT : GENERAL_FREE_COUNT, val);
    editor.apply();
  }

  void storeInitTime(Context context) {
    // A stored time of 0 means unset, so a tier is seeded only on first use or after
    // clearSettings. Each tier is checked on its own.
    long generalVal = getSettings(context).getLong(GENERAL_INIT_TIME, 0);
    if (generalVal == 0) {
      reinitTimeAndFreeCount(context, false);
    }
    long premiumVal = getSettings(context).getLong(PREMIUM_INIT_TIME, 0);
    if (premiumVal == 0) {
      reinitTimeAndFreeCount(context, true);
    }
  }

  long getInitTime(Context context, boolean isPremium) {
    return getSettings(context).getLong(isPremium ? PREMIUM_INIT_TIME : GENERAL_INIT_TIME, 0);
  }

  void reinitTimeAndFreeCount(Context context, boolean isPremium) {
    SharedPreferences.Editor editor = getSettings(context).edit();
    // The period restarts now, and the count is reset to the parsed initial value, so "10/week"
    // resets the count to 10.
    editor.putLong(isPremium ? PREMIUM_INIT_TIME : GENERAL_INIT_TIME, System.currentTimeMillis());
    editor.apply();
    storeFreeCount(context, isPremium ? premiumFreeCountInit : generalFreeCountInit, isPremium);
  }

  void addFreeViewedArticle(String articleId, Context context) {
    // The id is appended, then the new size is stored and used as the key number. The first id
    // therefore lands in "FreeViewedArticle_1", matching the 1-based loop in
    // readFreeViewedArticles.
    alreadyViewedFreeArticles.add(articleId);
    int size = alreadyViewedFreeArticles.size();
    SharedPreferences.Editor editor = getSettings(context).edit();
    editor.putInt(FREE_VIEWED_ARTICLE_COUNT, size);
    editor.putString(String.format(FREE_VIEWED_ARTICLE_KEY, size), articleId);
    editor.apply();
  }

  void readFreeViewedArticles(Context context) {
    // Clearing first keeps repeated reads from appending the same ids twice.
    alreadyViewedFreeArticles.clear();
    SharedPreferences settings = getSettings(context);
    int size = settings.getInt(FREE_VIEWED_ARTICLE_COUNT, 0);
    for (int i=1; i<=size; i++) {
      // A missing numbered key is read as an empty string.
      alreadyViewedFreeArticles.add(settings.getString(String.format(FREE_VIEWED_ARTICLE_KEY, i), ""));
    }
  }

  boolean isArticleAlreadyViewed(String articleId) {
    // A linear search over the in-memory list, which reflects the last read plus ids added through
    // this instance.
    return alreadyViewedFreeArticles.contains(articleId);
  }

  String getGeneralFreeDateVal() {
    return generalFreeDateVal;
  }

  String getPremiumFreeDateVal() {
    return premiumFreeDateVal;
  }
}
