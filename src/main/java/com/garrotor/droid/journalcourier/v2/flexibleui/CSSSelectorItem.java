/*
 * Represents one token of a selector: either a class written with a leading '.' or a kind,
 * optionally carrying attribute patterns from a bracket block. fromString builds it. CSSSelector
 * calls matchesIdentifier to test a kind or class name against the caller's attribute map, and
 * equals lets selectors be compared when sheets are merged.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSSelectorItem {
    enum SelectorItemType {
        CLASS,
        KIND
    }
    private String identifier;
    private SelectorItemType type;
    /**
     * Maps one of the four recognised keys to a regular expression. It stays null when no valid
     * pattern was given, which matchesIdentifier treats as having no attribute requirement.
     */
    private HashMap<String, String> attributePatterns;
    private CSSSelectorItem() {};
    public static CSSSelectorItem fromString(String selectorItemString) {
        CSSSelectorItem item = new CSSSelectorItem();
        String itemString = selectorItemString;
        // check for parameters
        int leftBracketPosition = selectorItemString.indexOf("[");
        // Only a '[' after at least one character counts. Everything from it on is cut from the
        // identifier, and the text up to the first ']' becomes the parameter list.
        if (leftBracketPosition > 0) {
            itemString = itemString.substring(0, leftBracketPosition);
            int rightBracketPosition = selectorItemString.indexOf("]");
            if (rightBracketPosition > 0) {
                String parameters = selectorItemString.substring(leftBracketPosition + 1, rightBracketPosition);
                String[] parametersArray = TextUtils.split(parameters, ",");
                int numberOfParameters = parametersArray.length;
                for (int i = 0; i < numberOfParameters; i++) {
                    String parameterString = parametersArray[i];
                    // trim it
                    parameterString = parameterString.trim();
                    // Keys are recognised case-insensitively by prefix and stored under their
                    // canonical spelling, so NAME="x" becomes key name; unknown keys leave value
                    // null and are dropped.
                    String key = parameterString.toLowerCase();
                    String value = null;
                    if (key.startsWith("contentType".toLowerCase())) {
                        value = getValue(parameterString);
                        key = "contentType";
                    } else if (key.startsWith("name".toLowerCase())) {
                        value = getValue(parameterString);
                        key = "name";
                    } else if (key.startsWith("layoutTemplate".toLowerCase())) {
                        value = getValue(parameterString);
                        key = "layoutTemplate";
                    } else if (key.startsWith("menuSelectedCategory".toLowerCase())) {
                        value = getValue(parameterString);
                        key = "menuSelectedCategory";
                    }
                    // Empty or missing quoted values are skipped, and a repeated key keeps the
                    // last value.
                    if (!TextUtils.isEmpty(value)) {
                        if (item.attributePatterns == null) {
                            item.attributePatterns = new HashMap<String, String>();
                        }
                        item.attributePatterns.put(key, value);
                    }
                }
            }
        }
        // Anything without a leading '.', including '*' and ':'-prefixed tokens, becomes a KIND;
        // for example, .title[name="^Top"] gives CLASS title with the pattern name mapped to ^Top.
        if (itemString.startsWith(".")) {
            item.identifier = itemString.substring(1);
            item.type = SelectorItemType.CLASS;
        } else {
            item.identifier = itemString;
            item.type = SelectorItemType.KIND;
        }
        
        return item;
    }
    /**
     * Returns the text between the first and last double quote, or null when there are fewer than
     * two quotes or the first quote is at index 0; name="a" gives a.
     */
    private static String getValue(String s) {
        String value = null;
        int firstP = s.indexOf("\"");
        int lastP = s.lastIndexOf("\"");
        if (firstP != lastP && firstP > 0 && lastP > 0) {
            value = s.substring(firstP + 1, lastP);
        }
        return value;
    }
    /**
     * The identifier must equal ident exactly and case-sensitively. When patterns exist, a null
     * attribute map fails, and every pattern must be found (not fully matched) case-insensitively
     * in the attribute with the same key. For example, ^sport accepts Sports-news, while a missing
     * or empty attribute fails.
     */
    public boolean matchesIdentifier(String ident, HashMap<String, String> attributes) {
        boolean retVal = false;
        if (identifier.equals(ident)) {
            if (attributePatterns == null) {
                retVal = true;
            } else if (attributes != null) {
                // every attribute pattern has to find a match
                retVal = true;
                for (Map.Entry<String, String> e : attributePatterns.entrySet()) {
                    String key = e.getKey();
                    String value = attributePatterns.get(key);
                    // A malformed pattern makes Pattern.compile throw here, at match time rather
                    // than when the item is parsed.
                    Pattern p = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
                    String tmp = attributes.get(key);
                    if (TextUtils.isEmpty(tmp)) {
                        retVal = false;
                        break;
                    }
                    Matcher m = p.matcher(tmp);
                    if (!m.find()) {
                        retVal = false;
                        break;
                    }
                }
            }
        }
                
        return retVal;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(type == SelectorItemType.CLASS ? "." : "");
        if (attributePatterns != null) {
            for (Map.Entry<String,String> e : attributePatterns.entrySet()) {
                String key = e.getKey();
                builder.append(key);
                builder.append("=");
                builder.append(e.getValue());
                builder.append(",");
            }
        }
        return builder.toString();
    }
    
    public SelectorItemType getType() {
        return type;
    }
    
    public HashMap<String, String> getAttributePatterns() {
        return attributePatterns;
    }
    public String getIdentifier() {
        return identifier;
    }
    @Override
    public boolean equals(Object o) {
        boolean retValue = false;
        if (o != null) {
            if (this == o) {
                retValue = true;
            } else if (o instanceof CSSSelectorItem) {
                CSSSelectorItem other = (CSSSelectorItem) o;
                if (getType() == other.getType() && identifier.equals(other.identifier)) {
                    if (attributePatterns == null && other.attributePatterns == null) {
                        retValue = true;
                    } else if (attributePatterns != null && other.attributePatterns != null) {
                        if (attributePatterns.equals(other.attributePatterns)) {
                            retValue = true;
                        }
                    }
                }
            }
        }
        return retValue;
    }
}
