package com.evteno.android.model;

import com.evteno.android.EvteNoException;

import org.json.JSONObject;

/** A subscription product a border offers: its id and price (only a price of 0 makes it free). */
public class Product {

    private final String id;
    private final double price;

    public Product(JSONObject json) throws EvteNoException {
        id = json.optString("id", null);
        if (id == null || id.length() == 0) {
            throw new EvteNoException("Product without id: " + json);
        }
        price = json.optDouble("price", Double.NaN); // no price is not free
    }

    public String getID() {
        return id;
    }

    public boolean isFree() {
        return price == 0;
    }
}
