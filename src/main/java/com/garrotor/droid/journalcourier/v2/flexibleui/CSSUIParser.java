/*
 * Turns style sheet text into CSSEntry objects. parseEntries strips comments, then splits the text
 * into @media blocks and the plain stretches around them. Each piece goes to
 * parseRulesetsFromString, which cuts it into selector-and-body pairs and creates one entry per
 * comma-separated selector, tagged with the block's media or null. mediaBodyPastEndIndexInString
 * finds where a media block closes by counting braces.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.content.Context;
import android.text.TextUtils;

import com.garrotor.droid.journalcourier.common.Logger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSUIParser {
    
    public static ArrayList<CSSEntry> parseEntries(Context context, String cssString) {
        ArrayList<CSSEntry> tmpEntries = new ArrayList<CSSEntry>();
        cssString = removeComments(cssString);
        Pattern p = Pattern.compile("@media ([^{]*)[{]", Pattern.CASE_INSENSITIVE);
        if (null != p) {
            Matcher m = p.matcher(cssString);
            // Only checks whether any @media exists; the reset makes the loop below start again
            // from the beginning.
            if (m.find()) {
                m.reset();
                // there is a media query, track the previous match end
                int previousMatchEndIndex = 0;
                while (m.find()) {
                    if (m.groupCount() == 1) {
                        // check the index where the previous match ended and the current match starts  
                        String wholeMatch = m.group(0);
                        String mediaQuery = m.group(1);
                        int startIndexNonGlobalGroupInString = m.start(0);
                        // now look for the closing curly if we will find one we will also return it's index
                        int mediaBodyPastEndIndex = mediaBodyPastEndIndexInString(cssString, startIndexNonGlobalGroupInString);
                        // An unclosed block stops parsing, but the entries gathered so far are
                        // still returned.
                        if (mediaBodyPastEndIndex == -1) {
                            Logger.logWarning("CSS Error: unmatched curly brackets!");
                            return tmpEntries;
                        }
                        // Text longer than 3 characters between the previous block and this one is
                        // parsed as rules without media; for example, in a{x:1} @media (...){...}
                        // the stretch before @media is 7 characters.
                        if ((startIndexNonGlobalGroupInString - previousMatchEndIndex) > 3) {
                            // there is some data between this match and the last one, extract it to a new CSS Entry array
                            String tmp = cssString.substring(previousMatchEndIndex, previousMatchEndIndex + startIndexNonGlobalGroupInString - previousMatchEndIndex);
                            ArrayList<CSSEntry> tmpEntries2 = parseRulesetsFromString(tmp.trim(), null);
                            tmpEntries.addAll(tmpEntries2);
                        }
                        CSSMedia media = CSSMedia.mediaFromString(context, mediaQuery);
                        // The media body runs from just after the '{' that ends the match to just
                        // before the closing '}'.
                        String tmp = cssString.substring(startIndexNonGlobalGroupInString + wholeMatch.length(), mediaBodyPastEndIndex - 1);
                        ArrayList<CSSEntry> tmpEntries2 = parseRulesetsFromString(tmp, media);
                        tmpEntries.addAll(tmpEntries2);
                        // The next stretch of plain text starts right after this block's closing
                        // brace.
                        previousMatchEndIndex = mediaBodyPastEndIndex;
                    }
                }
                // add the rest of the string without the media queries, if any
                if ((cssString.length() - previousMatchEndIndex) > 3) {
                    String tmp = cssString.substring(previousMatchEndIndex, cssString.length() + previousMatchEndIndex - previousMatchEndIndex);
                    ArrayList<CSSEntry> tmpEntries2 = parseRulesetsFromString(tmp.trim(), null);
                    tmpEntries.addAll(tmpEntries2);
                }
            } else {
                // common scenario, no media queries, just one range
                // don't bother finding all the matches
                // we extract all data here
                ArrayList<CSSEntry> tmpEntries2 = parseRulesetsFromString(cssString, null);
                tmpEntries.addAll(tmpEntries2);
            }
        }
        return tmpEntries;
    }
    private static int mediaBodyPastEndIndexInString(String s, int startIndex) {
        int openB = 0;
        boolean wasIncremented = false;
        int i = startIndex;
        char[] chars = s.toCharArray();
        int size = chars.length;
        for (;i < size; i++) {
            char ch = chars[i];
            if (ch == '{') {
                wasIncremented = true;
                openB++;
            } else if (ch == '}') {
                openB--;
            }
            if (wasIncremented && openB == 0) {
                return i + 1;
            }
        }
        return -1;
    }
    private static ArrayList<CSSEntry> parseRulesetsFromString(String rulesetsString, CSSMedia media) {
        ArrayList<CSSEntry> entries = new ArrayList<CSSEntry>();
        // A body runs only to the first '}', so rulesets cannot nest and an empty body {} does not
        // match. The selector group takes all text since the previous match up to the '{'.
        Pattern p = Pattern.compile("([^{]+)[{]([^}]+)[}]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(rulesetsString);
        while (m.find()) {
            if (m.groupCount() == 2) {
                String cssSelector = removeWhiteSpaces(m.group(1));
                String cssRules = removeWhiteSpaces(m.group(2));

                if (!TextUtils.isEmpty(cssSelector) && !TextUtils.isEmpty(cssRules)) {
                    CSSRules rules = CSSRules.parse(cssRules);
                    // Every selector in a comma list shares the one CSSRules object parsed here.
                    String[] tmpSelectors = TextUtils.split(cssSelector, ",");
                    if (tmpSelectors != null) {
                        // Rulesets whose rules report they are not available produce no entries.
                        if (tmpSelectors.length > 0 && rules.isAvailable()) {
                            for (String tmpStr : tmpSelectors) {
                                if (!TextUtils.isEmpty(tmpStr)) {
                                     CSSSelector selector = CSSSelector.fromString(removeWhiteSpaces(tmpStr));
                                     selector.setMedia(media);
                                     entries.add(new CSSEntry(selector, rules));
                                }
                            }
                        }
                    }
                } else {
                    // Reached when the selector or the body is only whitespace.
                    Logger.logWarning("Error occured while parsing CSS: no selector or rules!");
                }
            }
        }
        return entries;
    }

    // matches /* block */ comments and single line // comments not preceded by a colon (as in a URL scheme)
    private static final String COMMENT_REMOVAL_REGEX = "(?:/\\*(?:[^*]|(?:\\*+[^*/]))*\\*+/)|(?:(?<!:)//.*)";
    public static String removeComments(String cssString) {
        // Removes block and line comments and then trims the result; null or empty input is
        // returned as is.
        if (!TextUtils.isEmpty(cssString)) {
            return cssString.replaceAll(COMMENT_REMOVAL_REGEX, "").trim();
        }
        return cssString;
    }
    
    // trims leading and trailing white space
    public static String removeWhiteSpaces(String origStr) {
        // Null and empty strings are returned unchanged, so callers still have to handle null.
        if (TextUtils.isEmpty(origStr)) {
            return origStr;
        }
        return origStr.trim();
    }
    
}
