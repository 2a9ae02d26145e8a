package com.garrotor.capi;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * One keyword of a content item's comma separated category.
 */
public class CategoryKeyword implements Serializable {

    private static final String KEYWORD = "keyword";

    private String keyword;

    public CategoryKeyword() {
    }

    public CategoryKeyword(String keyword) {
        this.keyword = keyword;
    }

    void load(ValueSource values) {
        keyword = values.getValue(KEYWORD, null);
    }

    void save(ContentValues values) {
        values.put(KEYWORD, keyword);
    }
}
