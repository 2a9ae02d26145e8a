package com.garrotor.advert.configuration;

import java.util.List;

/**
 * Which items of one payload category are collected, from the include and exclude lists of the supplemental data
 * configuration: an item is collected when the include list is empty or names it (or its category), and the
 * exclude list names neither.
 */
public abstract class CollectConfig {

    private final List<String> include;
    private final List<String> exclude;

    public CollectConfig(List<String> include, List<String> exclude) {
        this.include = include;
        this.exclude = exclude;
        readCollectFlags();
    }

    abstract String getCategory();

    abstract void readCollectFlags();

    boolean isCollectEnabled(String key) {
        String category = getCategory();
        boolean included = include == null || include.isEmpty() || include.contains(key) || include.contains(category);
        boolean excluded = exclude != null && (exclude.contains(key) || exclude.contains(category));
        return included && !excluded;
    }
}
