/*
 * Stand-in for Chartbeat's Android SDK Tracker: keeps the account, the view being read, its sections and authors.
 * No Chartbeat server is reached; the tracker logs what it would send.
 */
package com.chartbeat.androidsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public final class Tracker {

    private static final String TAG = "Chartbeat";

    private static String accountId;
    private static String domain;
    private static String viewId;
    private static String viewTitle;
    private static String sections;
    private static String authors;

    private Tracker() {
    }

    public static synchronized void startTrackerWithAccountId(String account, String siteDomain, Context context) {
        accountId = account;
        domain = siteDomain;
    }

    public static synchronized void stopTracker() {
        accountId = null;
        domain = null;
        viewId = null;
        viewTitle = null;
    }

    /** A new view: its sections and authors are set after it. */
    public static synchronized void trackView(String id, String title) {
        if (accountId == null) {
            return;
        }
        viewId = id;
        viewTitle = title;
        sections = null;
        authors = null;
        Log.d(TAG, "view " + accountId + "@" + domain + " " + viewId + " \"" + viewTitle + "\"");
    }

    public static synchronized void setSections(String sectionList) {
        sections = sectionList;
        Log.d(TAG, "sections of " + viewId + ": " + sections);
    }

    public static synchronized void setSections(List<String> sectionList) {
        setSections(TextUtils.join(",", sectionList));
    }

    public static synchronized void setAuthors(String authorList) {
        authors = authorList;
        Log.d(TAG, "authors of " + viewId + ": " + authors);
    }

    public static synchronized void setAuthors(List<String> authorList) {
        setAuthors(TextUtils.join(",", authorList));
    }
}
