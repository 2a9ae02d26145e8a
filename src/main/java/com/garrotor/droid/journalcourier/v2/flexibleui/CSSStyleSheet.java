/*
 * Holds a list of CSS entries, parsed from text by CSSUIParser or given directly, and works out
 * which rules apply to a chain of UI elements. Merging with another sheet builds a new sheet in
 * which entries with equal selectors have their rules combined. A lookup first refreshes the
 * screen size for the current orientation. It then keeps the entries whose selector weight for the
 * chain is positive, orders them by ascending weight and merges their rules in that order,
 * optionally caching the result. The screen-size fields and the rule cache are per-instance state
 * shared by those lookups.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CSSStyleSheet {
    
    /**
     * Kept in sheet order, which decides ties between matches of equal weight during lookup.
     */
    private ArrayList<CSSEntry> entries;
    public CSSStyleSheet(Context context, String cssString) {
        entries = CSSUIParser.parseEntries(context, cssString);
    }
    /**
     * Keeps the given list itself without copying, so later changes to that list show in this
     * sheet.
     */
    public CSSStyleSheet(ArrayList<CSSEntry> newEntries) {
        entries = newEntries;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (CSSEntry e : entries) {
            builder.append(e.getSelector().toString());
            builder.append(" {%n");
            builder.append(e.getRules().toString());
            builder.append("}%n%n");
        }
        return builder.toString();
    }
    
    /**
     * Returns a new sheet and leaves this one unchanged, because its list is copied and matched
     * entries are replaced with new CSSEntry objects rather than edited.
     */
    public CSSStyleSheet styleSheetByMergingStyleSheet(CSSStyleSheet styleSheetIn) {
        ArrayList<CSSEntry> tmpEntries = new ArrayList<CSSEntry>(entries);
        int numberOfInitialEntries = tmpEntries.size();
        for (CSSEntry e : styleSheetIn.entries) {
            boolean didSet = false;
            // Only this sheet's original entries are searched, so two incoming entries with the
            // same selector are both appended rather than merged with each other, and every
            // original entry with an equal selector gets merged.
            for (int i = 0; i < numberOfInitialEntries; ++i) {
                CSSEntry thisLevelEntry = tmpEntries.get(i);
                if (e.getSelector().equals(thisLevelEntry.getSelector())) {
                    // merged into a copy: this sheet's rules (shared by the selectors of one comma list) stay as they are
                    CSSRules mergedRules = new CSSRules();
                    mergedRules.mergeRules(thisLevelEntry.getRules(), true);
                    // The incoming rules are merged after this sheet's, so they come last in the
                    // combined rules.
                    mergedRules.mergeRules(e.getRules(), true);
                    tmpEntries.set(i, new CSSEntry(thisLevelEntry.getSelector(), mergedRules));
                    didSet = true;
                }
            }
            if (!didSet) {
                tmpEntries.add(e);
            }
        }
        return new CSSStyleSheet(tmpEntries);
    }
    
    // MATCHING/SEARCHING for collected rules

    private int screenWidth;
    private int screenHeight;
    
    /**
     * Zero means not yet measured; each orientation is measured once per sheet and then reused,
     * while a measured width of zero causes a new measurement on the next call.
     */
    private int portraitWidth;
    private int portraitHeight;
    
    private int landscapeWidth;
    private int landscapeHeight;
    
    private boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    private Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
    private void updateScreenSize(Context context) {
        boolean isLandscape = isLandscape(context);
        if (isLandscape) {
            if (landscapeWidth == 0) {
                Point size = getScreenSize(context);
                landscapeWidth = size.x;
                landscapeHeight = size.y;
            }
            screenWidth = landscapeWidth;
            screenHeight = landscapeHeight;
        } else {
            if (portraitWidth == 0) {
                Point size = getScreenSize(context);
                portraitWidth = size.x;
                portraitHeight = size.y;
            }
            screenWidth = portraitWidth;
            screenHeight = portraitHeight;
        }
    }
    private HashMap<String, CSSRules> cachedRules = new HashMap<String, CSSRules>();
    /**
     * When isSafeToCache is true, a cache hit returns the stored CSSRules instance itself, so
     * every caller with the same key shares one object.
     */
    public CSSRules rulesForElementChain(Context context, final ArrayList<CSSElement> elementChain, final HashMap<String, String> cssAttributes, boolean isSafeToCache) {
        updateScreenSize(context);

        CSSRules rules;
        String key = null;
        if (isSafeToCache) {
            // The key is built from the screen height, the elements and the attributes, and it is
            // computed before matching so a hit skips all selector work.
            key = generateCacheKey(elementChain, screenWidth, screenHeight, cssAttributes);
            rules = cachedRules.get(key);
            if (rules != null) {
                return rules;
            }
            rules = new CSSRules();
        } else {
            rules = new CSSRules();
        }
        ArrayList<CSSEntry> tmpEntries = new ArrayList<CSSEntry>();
        
        for (CSSEntry e : entries) {
            int weight = e.getSelector().matchesElementChain(elementChain, screenWidth, screenHeight, cssAttributes);
            if (weight > 0) {
                tmpEntries.add(e);
            }
        }

        // Sorting by ascending weight makes heavier selectors merge last, and the weight is
        // recomputed on each comparison; the sort is stable, so weights 3, 1, 3 merge as 1, then
        // the first 3, then the second 3.
        Collections.sort(tmpEntries, new Comparator<CSSEntry>() {
            public int compare(CSSEntry lhs, CSSEntry rhs) {
                int lW = lhs.getSelector().matchesElementChain(elementChain, screenWidth, screenHeight, cssAttributes);
                int rW = rhs.getSelector().matchesElementChain(elementChain, screenWidth, screenHeight, cssAttributes);
                return (lW < rW) ? -1 : ((lW > rW) ? 1 : 0);
            }
        });
        
        for (CSSEntry e : tmpEntries) {
            // Whether the selector matches the chain's last element is passed on as the flag for
            // mergeRules.
            boolean isLeaf = e.getSelector().matchesLeafOfElementChain(elementChain, cssAttributes);
            rules.mergeRules(e.getRules(), isLeaf);
        }
        // The result is stored only when a key was built, and an existing cache entry is never
        // overwritten.
        if (key != null && !cachedRules.containsKey(key)) {
            cachedRules.put(key, rules);
        }
        return rules;
    }
    private String generateCacheKey(ArrayList<CSSElement> elementChain, int screenWidth, int screenHeight, HashMap<String, String> cssAttributes) {
        String key = "";
        // A null chain yields the empty key.
        if (elementChain != null) {
            StringBuilder builder = new StringBuilder(screenWidth);
            builder.append(screenHeight);
            // The attribute map's hash follows every element hash, so with height 1920 and two
            // elements the key is "1920" followed by hash1, the attribute hash, hash2 and the
            // attribute hash again.
            for (CSSElement cssElement : elementChain) {
                builder.append(cssElement.hashCode());
                if (cssAttributes != null) {
                    builder.append(cssAttributes.hashCode());
                }
            }
            key = builder.toString();
        }
        return key;
    }
}
