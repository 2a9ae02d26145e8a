/*
 * Pairs a CSSSelector with the CSSRules attached to it, both fixed at construction and exposed
 * through getters.
 */
package com.garrotor.droid.journalcourier.v2.flexibleui;

public class CSSEntry {
    private CSSSelector selector;
    private CSSRules rules;

    public CSSEntry(CSSSelector selector, CSSRules rules) {
        this.selector = selector;
        this.rules = rules;
    }

    public CSSSelector getSelector() {
        return selector;
    }

    public CSSRules getRules() {
        return rules;
    }
}
