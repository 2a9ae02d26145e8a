/*
 * Builds a border from a JSON string of properties: optional display fields, a stop flag and a
 * list of products, each made by the Product constructor from one element of the products array.
 * The constructor hands product parsing to getProductsFrom, which can also be called later to swap
 * in a new list. Security questions come from the text stored by Settings, falling back to the
 * built-in defaults when the stored text yields none.
 */
package com.evteno.android.model;

import com.evteno.android.EvteNoException;
import com.evteno.android.util.Settings;
import com.evteno.android.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Border {

    private ArrayList<Product> products = new ArrayList<Product>();

    public String getID() {
        return id;
    }

    private String id;

    public String getName() {
        return name;
    }

    private String name;

    public String getLogoURL() {
        return logoURL;
    }

    private String logoURL;

    public String getLogoWidth() {
        return logoWidth;
    }

    private String logoWidth;

    public String getLogoHeight(){
        return logoHeight;
    }

    private String logoHeight;

    public String getMessage() {
        return message;
    }

    private String message;

    public Boolean getStop() {
        return stop;
    }

    private Boolean stop;

    /**
     * A missing or JSON-null key leaves its field null, except stop, which becomes false unless
     * the key holds true. Malformed JSON raises JSONException, which is rethrown as
     * EvteNoException with the input attached.
     */
    public Border(String id, String propertiesAsJSON) throws EvteNoException {
        this.id = id;
        try {
            JSONObject jsonBlob = new JSONObject(propertiesAsJSON);
            if (jsonBlob.has("border_name") && ! jsonBlob.isNull("border_name")) this.name = jsonBlob.getString("border_name");
            if (jsonBlob.has("logo_url") && !jsonBlob.isNull("logo_url")) this.logoURL = jsonBlob.getString("logo_url");
            if (jsonBlob.has("logo_width") && ! jsonBlob.isNull("logo_width")) this.logoWidth = jsonBlob.getString("logo_width");
            if (jsonBlob.has("logo_height") && !jsonBlob.isNull("logo_height")) this.logoHeight = jsonBlob.getString("logo_height");
            if (jsonBlob.has("message") && ! jsonBlob.isNull("message")) this.message = jsonBlob.getString("message");
            this.stop = jsonBlob.has("stop") && !jsonBlob.isNull("stop") && jsonBlob.getBoolean("stop");
            if (jsonBlob.has("products")) {
                // The parsed object is turned back into text because getProductsFrom takes a
                // string and parses it again; its own errors go to Util.handleError instead of
                // failing the constructor.
                getProductsFrom(""+ jsonBlob);
            }
        } catch (JSONException e) {
            throw new EvteNoException(
                    "Creating border from "+ propertiesAsJSON, e);
        }
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    public Product getProductWithID(String id) {
        for (Product potential : products) {
            // Concatenating with an empty string turns a null id into the text null; the match
            // ignores case and returns the first hit, or null after the loop.
            if ((""+id).equalsIgnoreCase(potential.getID())) return potential;
        }
        return null;
    }

    /**
     * The new list is built aside and assigned only once every element has parsed, so a failure
     * part way keeps the previous products, while input without a products key clears the list.
     */
    public void getProductsFrom(String json) {
        try {
            ArrayList<Product> newProducts = new ArrayList<Product>();
            JSONObject jsonBlob = new JSONObject(json);
            if (jsonBlob.has("products")) {
                JSONArray productList = jsonBlob.getJSONArray("products");
                for (int i = 0; i < productList.length(); i++) {
                    JSONObject product = productList.getJSONObject(i);
                    newProducts.add(new Product(product));
                }
            }
            products = newProducts;
        } catch (JSONException e) {
            Util.handleError(e, "Creating product list from "+ json);
        } catch (EvteNoException ppe) {
            Util.handleError(ppe, "Creating product list from "+ json);
        }
    }

    public String[] getSecurityQuestions() {
        String[] cachedQuestions = getSecurityQuestionsFrom(Settings.getSecurityQuestions());
        return (cachedQuestions.length > 0) ? cachedQuestions :
                getSecurityQuestionsFrom(Settings.getDefaultSecurityQuestions());

    }

    /**
     * Reads the text of each element of the questions array in order; any failure, such as a
     * missing text key or malformed JSON, discards partial results and gives an empty array rather
     * than null.
     */
    public static String[] getSecurityQuestionsFrom(String json) {
        String[] asStrings;
        try {
            JSONObject jsonBlob = new JSONObject(json);
            JSONArray asJSON = jsonBlob.getJSONArray("questions");
            asStrings = new String[asJSON.length()];
            for (int i = 0; i < asStrings.length; i++) {
                JSONObject aQuestion = asJSON.getJSONObject(i);
                asStrings[i] = aQuestion.getString("text");
            }
        } catch (Exception e) {
            asStrings = new String[0];
        }
        return asStrings;
    }
}
