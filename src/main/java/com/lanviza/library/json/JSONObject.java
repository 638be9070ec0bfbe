package com.lanviza.library.json;

import org.json.JSONException;

/**
 * Each put swallows the JSONException that org.json raises, for example for a null key or a NaN or
 * infinite double. The value is then not stored, and the object itself is returned, so chained
 * calls go on.
 */
public class JSONObject extends org.json.JSONObject {

    @Override
    public org.json.JSONObject put(String key, double value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            return this;
        }
    }

    @Override
    public org.json.JSONObject put(String key, int value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            return this;
        }
    }

    @Override
    public org.json.JSONObject put(String key, long value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            return this;
        }
    }

    @Override
    public org.json.JSONObject put(String key, Object value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            return this;
        }
    }

    @Override
    public org.json.JSONObject put(String key, boolean value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            return this;
        }
    }

}
