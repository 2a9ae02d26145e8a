/*
 * Wraps a user's JSON object and reads fields from it on demand. Scalar getters return an empty
 * string when a key is missing. The addresses, payment methods and subscriptions lists are each
 * converted once into lists of string maps by getListOfMaps and cached in fields, so later changes
 * to the object returned by getJSON do not reach a list already read.
 */
package com.evteno.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private JSONObject json;

    public JSONObject getJSON() {
        return json;
    }

    public User(JSONObject json) {
        this.json = json;
    }

    public String getEmail() {
        // Stays empty when email is absent, so callers cannot tell a missing key from an empty
        // value.
        String value = "";
        try {
            value = json.getString("email");
        } catch (JSONException e) { }
        return value;
    }

    public String getAccountID() {
        String value = "";
        try {
            value = json.getString("accountId");
        } catch (JSONException e) { }
        return value;
    }

    public String getName() {
        String value = "";
        try {
            value = json.getString("fullName");
        } catch (JSONException e) {
        }
        return value;
    }

    private ArrayList<HashMap<String,String>> addresses;

    public boolean hasAddresses() {
        if (addresses == null) getAddresses();
        return (addresses != null && addresses.size() > 0);
    }

    public ArrayList<HashMap<String,String>> getAddresses() {
        if (addresses == null) {
            addresses = getListOfMaps("addresses");
        }
        return addresses;
    }

    private ArrayList<HashMap<String,String>> paymentMethods;

    public boolean hasPaymentMethods() {
        if (paymentMethods == null) getPaymentMethods();
        return (paymentMethods != null && paymentMethods.size() > 0);
    }

    public ArrayList<HashMap<String,String>> getPaymentMethods() {
        if (paymentMethods == null) {
            paymentMethods = getListOfMaps("paymentMethods");
        }
        return paymentMethods;
    }

    public HashMap<String,String> getLastPaymentMethod() {
        // Called for its side effect of filling the cache; the last entry of the JSON array is
        // taken, and an empty list gives null.
        getPaymentMethods();
        return (paymentMethods.isEmpty()) ? null :
                paymentMethods.get(paymentMethods.size()-1);
    }

    private ArrayList<HashMap<String,String>> subscriptions;

    public boolean hasSubscriptions() {
        if (subscriptions == null) getSubscriptions();
        return (subscriptions != null && subscriptions.size() > 0);
    }

    public ArrayList<HashMap<String,String>> getSubscriptions() {
        if (subscriptions == null) {
            subscriptions = getListOfMaps("subscriptions");
        }
        return subscriptions;
    }

    public HashMap<String,String> getLastSubscription() {
        getSubscriptions();
        return (subscriptions.isEmpty()) ? null : subscriptions.get(subscriptions.size()-1);
    }

    /**
     * Every value is stored as its string form, so numbers become their digits, nested objects
     * their JSON text and JSON null the text null. Any failure, including a missing key, logs the
     * error and yields an empty list, never null and never a partial list.
     */
    private ArrayList<HashMap<String,String>> getListOfMaps(String jsonKey) {
        ArrayList<HashMap<String,String>> retval = new ArrayList<HashMap<String,String>>();
        try {
            JSONArray asJSON = json.getJSONArray(jsonKey);
            for (int i = 0; i < asJSON.length(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                JSONObject aJSON = asJSON.getJSONObject(i);
                Iterator keys = aJSON.keys();
                while (keys.hasNext()) {
                    String key = "" + keys.next();
                    map.put(key, "" + aJSON.get(key));
                }
                retval.add(map);
            }
        } catch (Exception e) {
            Log.e(""+this, "Error getting "+jsonKey+" from "+ json);
            retval = new ArrayList<HashMap<String, String>>();
        }
        return retval;
    }
}
