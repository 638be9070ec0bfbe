package com.lanviza.modules.sessionAttributes;

import android.content.Context;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps tester attributes and the user id, sending them to the server once a valid session exists.
 */
public class SessionAttributes extends LifecycleCallbacks {

    public final static int MAX_KEY_SIZE = 64;//chars
    public final static int MAX_VALUE_SIZE = 1024;//chars
    public final static int MAX_ATTRIBUTES_SIZE = 64;//items

    private static final String IDENTITY_TRAIT_EMAIL_ADDRESS = "email";

    private final AppStateProvider stateProvider;
    // tester custom attributes
    private HashMap<String, String> attributes = new HashMap<String, String>();

    private String userId = null;
    // this is set to true so first call to sendUserData will succeed
    // the propose of this variable is to allow calling sendUserData()
    // and send userId only once.
    private boolean shouldSendUser = true;
    private boolean isIdentifyFunctionWasCalledBefore = false;

    public SessionAttributes(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    private void sendUserData() {
        // Does nothing until there is a user id and a valid session; onSessionStarted() calls this
        // again once a session begins.
        if (!shouldSendUser || getUserId() == null || !stateProvider.isValidSession())
            return;

        Log.d(Config.TAG, "sendUserData: " + getUserId());


        try {
            final JSONObject obj = new JSONObject();
            // If no email attribute is set, the value put here is null.
            obj.put(IDENTITY_TRAIT_EMAIL_ADDRESS, attributes.get(IDENTITY_TRAIT_EMAIL_ADDRESS));
            obj.put("correlationId", getUserId());

            RequestParams params = new RequestParams();
            params.put("data", obj.toString());
            params.put("sessionToken", stateProvider.session().getToken());

            stateProvider.getAppClient().setUserData(params, new AsyncHttpResponseHandler());

        } catch (final Throwable e) {
            Log.d(Config.TAG, "sendUserData Throwable ", e);
        }
    }

    public JSONObject getAttributesAsJson() {
        com.lanviza.library.json.JSONObject attributesAsJson = new com.lanviza.library.json.JSONObject();

        for (final Map.Entry<String, String> entry : attributes.entrySet()) {
            attributesAsJson.put(entry.getKey(), entry.getValue());
        }

        return attributesAsJson;
    }

    public String getIdentityParams() {
        String email = attributes.get(IDENTITY_TRAIT_EMAIL_ADDRESS);
        String userId = this.userId;
        if (email != null || userId != null) {
            try {
                // Cleared before the JSON is built, so it stays false even if serialization fails.
                shouldSendUser = false;
                final JSONObject obj = new JSONObject();

                obj.put(IDENTITY_TRAIT_EMAIL_ADDRESS, email);
                obj.put("correlationId", userId);

                return obj.toString();

            } catch (final JSONException e) {
                Log.e(Config.TAG, "Could not serialize identify request");
            }
        }

        return null;
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    public void identify(String userId, Map<String, Object> traits) {
        if (traits == null) {
            return;
        }

        // Only the first call with non-null traits counts; a call with null traits returns early
        // and leaves later calls allowed.
        if (isIdentifyFunctionWasCalledBefore) {
            Log.i(Config.TAG, "LanviZa.setCorrelationId() function can be called only once, Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
            return;
        }

        isIdentifyFunctionWasCalledBefore = true;

        for (Map.Entry<String, Object> traitsEntry : traits.entrySet()) {
            // Only Serializable values are kept, stored as their toString() text; each still goes
            // through the setAttribute() limits.
            if (traitsEntry.getValue() instanceof Serializable) {
                setAttribute(traitsEntry.getKey(), traitsEntry.getValue().toString());
            }
        }
        // An empty or null user id leaves any existing user id in place.
        if (userId != null && !userId.isEmpty()) {
            setUserId(userId);
        }

    }

    /**
     * Attributes set before the session began are sent now, one meta event each.
     */
    @Override
    public void onSessionStarted(Context currentContext, JSONObject currentSessionObject) {
        sendUserData();

        // Send all attributes as Metaevents and add them to the log
        for (final Map.Entry<String, String> entry : attributes.entrySet()) {
            stateProvider.getEventQueue().addMetaEvent(20, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets a custom attribute that is displayed in the results page under the session information.
     * The method returns the success of the attribute set operation, which might fail
     * if key or value is null or if there are too many attributes set (64 max)
     *
     * @param key   the attribute's key
     * @param value the attribute's value
     * @return true for success, false for failure
     */
    public boolean setAttribute(final String key, final String value) {
        if (key == null || value == null) {
            Log.w(Config.TAG, "setAttribute will not accepts null key or value");
            return false;
        }

        // limit number of attributes to avoid memory issues; replacing a key does not add one
        if (attributes.size() >= MAX_ATTRIBUTES_SIZE && !attributes.containsKey(key)) {
            return false;
        }

        // limit to MAX_KEY_SIZE
        if (key.length() > MAX_KEY_SIZE) {
            return false;
        }

        // limit to MAX_VALUE_SIZE
        if (value.length() > MAX_VALUE_SIZE) {
            return false;
        }

        // Setting the same value again returns false even though the value is stored, so false
        // does not always mean failure.
        if (attributes.containsKey(key) && attributes.get(key).compareTo(value) == 0) {
            // Data hasn't changed
            return false;
        }

        // Add custom attribute and value to attribute map
        attributes.put(key, value);

        // Without a valid session the value is only kept, and is sent later by onSessionStarted().
        if (stateProvider.isValidSession()) {
            // If there's an ongoing session, send it as a MetaEvent
            // unless it's not a session then stay silent (but still set those properties for later)
            stateProvider.getEventQueue().addMetaEvent(20, key, value);
        }

        return true;
    }

    public void setUserId(String userId) {
        // allow to send user data after just setting the user id
        shouldSendUser = true;

        this.userId = userId;

        // now send the user data with the new userId
        sendUserData();
    }

    @Override
    public String toString() {
        return "UserId: " + getUserId() + "\n" +
                "attributes: " + attributes.toString();
    }

}
