/*
 * Reads typed values from a JSONObject by key. Each accessor goes through getParam with a small
 * parser object that does the typed read. A key that is present is always parsed, so a value of
 * the wrong type surfaces as JSONException. A missing key yields the default, or
 * MissingPropertyException when that default is null. The int, String and boolean overloads
 * without a default pass null, which makes the key required. The array readers pass an empty array
 * instead, so they never throw for a missing key.
 */
package com.garrotor.advert.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper utilities for JSON parsing
 */
public class JSONUtils {

    public interface JSONParse<T> {
        public T get(JSONObject json) throws JSONException;
    }
    
    /**
     * Only json.has(key) decides the path. A key mapped to JSON null counts as present and goes to
     * the parser, so the default is not used for it.
     */
    public static <T> T getParam(JSONObject json, final String key, final T defaultVal, JSONParse<T> parseObj) throws MissingPropertyException, JSONException {
        T value = defaultVal;
        if (json.has(key)) {
            value = parseObj.get(json);
        } else if (defaultVal == null) {
            // A null default marks the key as required. With a non-null default the method simply
            // returns that default.
            throw new MissingPropertyException(key);
        }
        return value;
    }
    
    /**
     * Passing a null default makes the key required. A missing key throws MissingPropertyException
     * before intValue() could unbox a null.
     */
    public static int getIntParam(JSONObject json, String key) throws JSONException, MissingPropertyException {
        return getIntParam(json, key, null);
    }
    
    /**
     * Fetch / retrieve the param with the given key
     * @throws MissingPropertyException Thrown when the key isn't present and no default value is set
     */
    public static int getIntParam(JSONObject json, final String key, Integer defaultVal) throws JSONException, MissingPropertyException  { 
        // With a non-null default and a missing key, the default Integer is returned and unboxed.
        // For example, getIntParam(json, "w", 0) gives 0 when "w" is absent.
        return getParam(json, key, defaultVal, new JSONParse<Integer>() {
            @Override
            public Integer get(JSONObject json) throws JSONException {
                return parseInt(json);
            }

            public Integer parseInt(JSONObject json) throws JSONException {
                return Integer.valueOf(json.getInt(key));
            }
        }).intValue();
    }    
    
    public static int[] getIntArray(JSONObject json, String key) throws JSONException, MissingPropertyException {
        // A missing key returns a new zero-length array rather than throwing. A present key that
        // is not an array throws JSONException from the parser.
        return getParam(json, key, new int[] {}, new IntArrayParser(key));
    }
    
    private static class IntArrayParser implements JSONParse<int[]>{
        private final String key;
        
        public IntArrayParser(String key) {
            this.key = key;
        }
        
        public int[] parseIntArray(JSONObject json) throws JSONException {
            int[] result;
            // Throws JSONException when the value is not an array. getInt below throws on any
            // element that cannot be read as an int, so no partial array is returned.
            JSONArray parsedArray = json.getJSONArray(key);
            int totalElements = parsedArray.length(); 
            result = new int[totalElements];
            for (int i = 0; i < totalElements; i++) {
                result[i] = parsedArray.getInt(i);
            }
            return result;            
        }

        @Override
        public int[] get(JSONObject json) throws JSONException {
            return parseIntArray(json);
        }
        
    }
    
    public static String getStringParam(JSONObject json, String key) throws JSONException, MissingPropertyException {
        return getStringParam(json, key, null);
    }
    
    /**
     * Fetch / retrieve the param with the given key
     * @throws MissingPropertyException Thrown when the key isn't present and no default value is set
     */
    public static String getStringParam(JSONObject json, final String key, String defaultVal) throws JSONException, MissingPropertyException  { 
        return getParam(json, key, defaultVal, new JSONParse<String>(){

            @Override
            public String get(JSONObject json) throws JSONException {
                return parseString(json);
            }
            
            public String parseString(JSONObject json) throws JSONException {
                return json.getString(key);
            }
        });
    }
    
    
    public static String[] getStringArray(JSONObject json, String key) throws JSONException, MissingPropertyException {
        // Same contract as getIntArray: a missing key gives an empty String array, and a present
        // key is always parsed.
        return getParam(json, key, new String[0], new StringArrayParser(key));
    }
    
    private static class StringArrayParser implements JSONParse<String[]>{
        private final String key;
        
        public StringArrayParser(String key) {
            this.key= key;
        }
        
        public String[] parseStringArray(JSONObject json) throws JSONException {
            String[] result;
            JSONArray parsedArray = json.getJSONArray(key);
            int totalElements = parsedArray.length(); 
            result = new String[totalElements];
            for (int i = 0; i < totalElements; i++) {
                result[i] = parsedArray.getString(i);
            }
            return result;            
        }

        @Override
        public String[] get(JSONObject json) throws JSONException {
            return parseStringArray(json);
        }
        
    }
    
    
    /**
     * The null default makes the key required, so the three-argument call throws for a missing key
     * before the returned Boolean would be unboxed.
     */
    public static boolean getBooleanParam(JSONObject json, String key) throws JSONException, MissingPropertyException {
        return getBooleanParam(json, key, null);
    }
    
    /**
     * Fetch / retrieve the param with the given key
     * @throws MissingPropertyException Thrown when the key isn't present and no default value is set
     */
    public static Boolean getBooleanParam(JSONObject json, final String key, Boolean defaultVal) throws JSONException, MissingPropertyException  { 
        // Returns a boxed Boolean, so a caller's default passes through unchanged when the key is
        // absent.
        return getParam(json, key, defaultVal, new JSONParse<Boolean>(){

            @Override
            public Boolean get(JSONObject json) throws JSONException {
                return parseBoolean(json);
            }
            
            public Boolean parseBoolean(JSONObject json) throws JSONException {
                return Boolean.valueOf(json.getBoolean(key));
            }
        });
    }
}
