/*
 * Holds one parsed selector as an ordered list of items plus an optional media condition, and
 * scores how well it fits a chain of elements. fromString splits selector text into items, and
 * setMedia attaches the @media block the selector was parsed from. matchesElementChain returns a
 * weight, where zero means no match; the style sheet uses it to filter and order entries.
 * matchesLeafOfElementChain then decides whether the selector's trailing classes apply to the
 * chain's last element. Both methods take the same attribute map, which item attribute patterns
 * are tested against.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSSSelector {
    
    /**
     * Items in written order, so the first item is the left-most (outermost) part of the selector.
     */
    private ArrayList<CSSSelectorItem> items;
    private CSSMedia media;
    
    public ArrayList<CSSSelectorItem> getItems() {
        return items;
    }
    
    private CSSSelector() { items = new ArrayList<CSSSelectorItem>(); }
    
    public static CSSSelector fromString(String selectorString) {
        CSSSelector selector = new CSSSelector();
        
        // Each match is one item: an optional leading '.' or ':', a run of identifier characters
        // and an optional bracketed attribute block, so whitespace only separates tokens. For
        // example, article .title[name="x y"] yields article and .title[name="x y"], with the
        // space inside the brackets kept in the second item.
        Matcher m = Pattern.compile("[.:]?[\\w-*]+(?:\\[[^\\]]+\\])?", Pattern.CASE_INSENSITIVE).matcher(selectorString);
        while (m.find()) {
            String selectorItemString = selectorString.substring(m.start(), m.end());
            selectorItemString = CSSUIParser.removeWhiteSpaces(selectorItemString);
            CSSSelectorItem selectorItem = CSSSelectorItem.fromString(selectorItemString);
            selector.items.add(selectorItem);
        }
        return selector;
    }
    
    /**
     * Walks the chain from its first (root) element to its last, consuming selector items in
     * written order. Items may skip chain elements, so this behaves like a descendant match.
     * Returns zero when any item is left unconsumed or a media bound fails; otherwise it returns a
     * sum in which matches deeper in the chain count more.
     */
    public int matchesElementChain(ArrayList<CSSElement> newElementChain, int screenWidth, int screenHeight, HashMap<String, String> cssAttributes) {
        int retValue = 0;
        // the required items to comsume, note that the first one on the list will be the one at the end, to be more natural we revese it => first one will be the
        // => first item (.article))
        ArrayList<CSSSelectorItem> itemsToConsume = new ArrayList<CSSSelectorItem>(items);
        // After reversing, the list's last element is the selector's first item, so
        // getLastSelectorItem yields the next item still to match and removing it advances to the
        // following one.
        Collections.reverse(itemsToConsume);
        
        int newChainSize = newElementChain.size();
        for (int newChainIndex = 0; newChainIndex < newChainSize && itemsToConsume.size() > 0; ++newChainIndex) {
            final CSSElement cssElement = newElementChain.get(newChainIndex);
            // the mystery kind
            final String mysterykind = cssElement.getKind();
            // ... and it's classes
            final Set<String> elementItemsStr = cssElement.getClasses();
            
            CSSSelectorItem lastItem = getLastSelectorItem(itemsToConsume);
            if (lastItem.matchesIdentifier(mysterykind, cssAttributes)) {
                itemsToConsume.remove(lastItem);
                // A kind match at chain index i adds 100*(i+1) plus 10 per attribute pattern; for
                // example, article matching index 0 adds 100.
                retValue += (lastItem.getAttributePatterns() != null ? lastItem.getAttributePatterns().size() : 0) * 10 + 100 * (newChainIndex + 1);
            } else if (lastItem.matchesIdentifier("*", cssAttributes)) {
                itemsToConsume.remove(lastItem);
                ++retValue;
            }
            if (itemsToConsume.size() == 0) {
                break;
            } else {
                int numberOfItemsMatched = 0;
                boolean hadJustFoundAtLeastOneClassMatching = false;
                // Keeps consuming the next items as long as each is one of this element's classes,
                // so several consecutive class items can all be taken by one element. The loop
                // stops at the first item that no class matches.
                do {
                    hadJustFoundAtLeastOneClassMatching = false;
                    CSSSelectorItem t = getLastSelectorItem(itemsToConsume);
                    if (elementItemsStr != null) {
                        for (String s : elementItemsStr) {
                            if (t.matchesIdentifier(s, cssAttributes)) {
                                ++numberOfItemsMatched;
                                hadJustFoundAtLeastOneClassMatching = true;
                                itemsToConsume.remove(t);
                                break;
                            }
                        }
                    }
                } while (hadJustFoundAtLeastOneClassMatching && itemsToConsume.size() > 0);
                if (numberOfItemsMatched > 0) {
                    // pick the last one
                    CSSSelectorItem lastMatchedItem = lastItem;
                    // Worked example: selector article .title on chain [article, div with class
                    // title]. Index 0 consumes article (+100); index 1 matches no kind but
                    // consumes .title as a class (+0 + 200 + 0), for a total of 300. Each extra
                    // class matched on the same element adds 5.
                    retValue += (lastMatchedItem.getAttributePatterns() != null ? lastMatchedItem.getAttributePatterns().size() : 0) * 10 + 100 * (newChainIndex + 1) + 5 * (numberOfItemsMatched - 1);
                }
            }
        }
        // if we have any leftovers, it's no match
        if (itemsToConsume.size() > 0) {
            retValue = 0;
        } else if (media != null) {
            // Landscape requires width >= height and portrait requires width <= height, so a
            // square screen passes both.
            if (media.getOrientation() == CSSMedia.MediaOrientation.LANDSCAPE) {
                if (screenWidth < screenHeight) {
                    return 0;
                }
                retValue++;
            } else if (media.getOrientation() == CSSMedia.MediaOrientation.PORTRAIT) {
                if (screenWidth > screenHeight) {
                    return 0;
                }
                retValue++;
            }
            // Min and max bounds are inclusive: a 1080-wide screen passes both minWidth 1080 and
            // maxWidth 1080.
            if (media.getMinHeight() > screenHeight) {
                return 0;
            }
            retValue++;
            if (media.getMinWidth() > screenWidth) {
                return 0;
            }
            retValue++;
            if (media.getMaxWidth() < screenWidth) {
                return 0;
            }
            retValue++;
            if (media.getMaxHeight() < screenHeight) {
                return 0;
            }
            retValue++;
        }
        return retValue;
    }

    /**
     * Returns null for a null or empty list, otherwise the final element; the size-one branch
     * gives the same result as the general one.
     */
    private CSSElement getLastElement(ArrayList<CSSElement> array) {
        return (array == null || array.size() == 0) ? null : (array.size() == 1 ? array.get(0) : array.get(array.size() - 1));
    }
    private CSSSelectorItem getLastSelectorItem(ArrayList<CSSSelectorItem> array) {
        return (array == null || array.size() == 0) ? null : (array.size() == 1 ? array.get(0) : array.get(array.size() - 1));
    }
    /**
     * Trailing class and '*' items, those after the last named kind, must all be found
     * right-to-left on elements walked from the leaf upward. When the leaf has classes, it must
     * match at least one of them. The named kind, if any, is checked separately afterwards.
     */
    public boolean matchesLeafOfElementChain(ArrayList<CSSElement> elementChain, HashMap<String, String> cssAttributes) {
        if (items.size() == 0 || elementChain.size() == 0) {
            return false;
        }
        boolean hasHandledLastElementCorrectly = false;
        boolean hadAtLeastOneClass = false;
        // the required items to consume, note that the first one on the list will be the one at the end, to be more natural we revese it => first one will be the
        // => first item (.article))
        ArrayList<CSSSelectorItem> itemsToConsume = new ArrayList<CSSSelectorItem>();
        CSSSelectorItem kindToComsume = null;
        
        CSSSelectorItem t = null;
        // Reads items from the end, so itemsToConsume ends up in reverse written order: article .a
        // .b gives [b, a] with kind article. Reading stops at that first named kind, and items
        // before it are not looked at.
        ListIterator<CSSSelectorItem> itemsIter = items.listIterator(items.size());
        while (itemsIter.hasPrevious()) {
            t = itemsIter.previous();
            if (t.getType() == CSSSelectorItem.SelectorItemType.CLASS) {
                itemsToConsume.add(t);
                hadAtLeastOneClass = true;
            } else {
                if (!t.getIdentifier().equals("*")) {
                    kindToComsume = t;
                    break;
                } else {
                    itemsToConsume.add(t);
                    hadAtLeastOneClass = true;
                }
            }
        }
        
        CSSElement myElement = getLastElement(elementChain);
        ListIterator<CSSElement> elementsIter = elementChain.listIterator(elementChain.size());
        while (elementsIter.hasPrevious()) {
            CSSElement cssElement = elementsIter.previous();
            final Set<String> elementItemsStr = cssElement.getClasses();
            boolean matchedAtLeastOne = false;
            int itemsToConsumeSize = itemsToConsume.size();
            String itemToMatch = null;
            if (itemsToConsumeSize > 0) {
                itemToMatch = itemsToConsume.get(0).getIdentifier();
            }
            
            // Consumes from the front while the current element has the class or the item is '*',
            // so one element can take several consecutive items.
            while (itemsToConsumeSize > 0 && (elementItemsStr.contains(itemToMatch) || "*".equals(itemToMatch))) {
                itemsToConsume.remove(0);
                --itemsToConsumeSize;
                if (itemsToConsumeSize > 0) {
                    itemToMatch = itemsToConsume.get(0).getIdentifier();
                }
                matchedAtLeastOne = true;
            }
            
            if (cssElement == myElement) {
                hasHandledLastElementCorrectly |= matchedAtLeastOne;
            }
            // A leaf that has classes but matched none of the trailing items ends the walk early;
            // any items still unconsumed then make the result false.
            if (cssElement == myElement && elementItemsStr.size() > 0 && !matchedAtLeastOne) {
                break;
            }
        }
        
        if (itemsToConsume.size() > 0) {
            return false;
        } else if (kindToComsume != null) {
            // With trailing classes or a non-empty kind name, the kind may match any element of
            // the chain, and that replaces the class-based result; otherwise the kind must match
            // the leaf.
            if (hadAtLeastOneClass || !TextUtils.isEmpty(kindToComsume.getIdentifier())) {
                // the kind has to match somewhere in the chain
                hasHandledLastElementCorrectly = false;
                for (CSSElement cssElement : elementChain) {
                    if (kindToComsume.matchesIdentifier(cssElement.getKind(), cssAttributes)) {
                        hasHandledLastElementCorrectly = true;
                        break;
                    }
                }
            } else {
                CSSElement leafElement = getLastElement(elementChain);
                hasHandledLastElementCorrectly = kindToComsume.matchesIdentifier(leafElement.getKind(), cssAttributes);
            }
        }
        // When the selector has no named kind, the result is whether the leaf consumed at least
        // one trailing item.
        return hasHandledLastElementCorrectly;
    }

    public void setMedia(CSSMedia media) {
        this.media = media;
    }
    @Override
    public boolean equals(Object o) {
        boolean retValue = false;
        if (o != null) {
            if (this == o) {
                retValue = true;
            } else if (o instanceof CSSSelector) {
                CSSSelector other = (CSSSelector) o;
                if (items != null && other.items != null) {
                    retValue = items.equals(other.items);
                }
                if (retValue) {
                    if (media != null && other.media != null) {
                        retValue = media.equals(other.media);  
                    } else if (media == null && other.media == null) {
                        retValue = true;
                    } else {
                        retValue = false;
                    }
                }
            }
        }
        return retValue;
    }
}
