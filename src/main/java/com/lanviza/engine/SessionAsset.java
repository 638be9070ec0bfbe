/*
 * Holds the settings one project build runs with, read from a JSON entry and persisted in the
 * private lanviza.preferences store. The constructor takes project, build and server endpoint from
 * the entry, reuses stored options only when they were saved for the same build, and keeps tester
 * credentials across launches until the entry supplies new ones. It also stores the current
 * session token under a key per app token so it can be pulled once later and reported closed
 * through sendClosePreviousSession.
 */
package com.lanviza.engine;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAsset {

	public static final String SHARED_PREFERENCES_FILE = "lanviza.preferences";
	private static final String SESSION_FILENAME = "lanviza_session.json";

	private final SharedPreferences sharedPreferences;

	private final String serverEndpoint;
	private final String appServerEndpoint;
	private final int buildId;
	private final int projectId;
	/**
	 * Build id the store held when this object was created, for example 7 if the previous run
	 * saved options for build 7 while the entry now says 8.
	 */
	private final int storedBuildId;

	/**
	 * Comma-separated option names; empty when neither the entry nor the store supplies them for
	 * this build.
	 */
	private String options;

	private int testerId = 0;
	private String secret = "";

	public SessionAsset(Context context, JSONObject entry, String appServerEndpoint) throws JSONException {
		Context applicationContext = context.getApplicationContext();

		this.sharedPreferences = applicationContext.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);

		// A missing project or build becomes -1.
		this.projectId = entry.optInt("project", -1);
		this.buildId = entry.optInt("build", -1);
		this.serverEndpoint = entry.optString("serverEndpoint", "");
		this.appServerEndpoint = appServerEndpoint;
		// read before the options below store this build's id
		this.storedBuildId = sharedPreferences.getInt("buildId", -1);

		// Stored options are the fallback, but an entry with options overwrites them and ties them
		// to this build, while an entry without options deletes the stored ones so later starts
		// see none, even though this instance keeps the value just read.
		this.options = getOptionsFromSharedPreferences();
		if (entry.has("options")) {
			this.options = entry.getString("options");
			saveOptionsToSharedPreferences(options);
		} else {
			removeOptionsFromSharedPreferences();
		}

		// testerId and secret fall back to the stored values unless credentials are in the entry.
		testerId = sharedPreferences.getInt("testerId", 0);
		secret = sharedPreferences.getString("secret", secret);

		// credentials must hold both testerId and secret, or getInt or getString throws and the
		// constructor fails.
		if (entry.has("credentials")) {
			JSONObject credentials = entry.getJSONObject("credentials");
			testerId = credentials.getInt("testerId");
			secret = credentials.getString("secret");
			saveCredentialsToSharedPreferences(testerId, secret);
		}
	}

	/**
	 * Options saved for another build are ignored: stored buildId 7 against current buildId 8
	 * returns "".
	 */
	private String getOptionsFromSharedPreferences() {

		SharedPreferences p = getSharedPreferences();

		int bId = p.getInt("buildId", -1);

		if (bId == -1 || bId != buildId)
			return "";

		return p.getString("options", "");
	}

	private SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public String getAppServerEndpoint() {
		return appServerEndpoint;
	}

	public int getBuildId() {
		return buildId;
	}

	public String getOptions() {
		return options;
	}

	public int getProjectId() {
		return projectId;
	}

	public String getSecret() {
		return secret;
	}

	public String getServerEndpoint() {
		return serverEndpoint;
	}

	public int getTesterId() {
		return testerId;
	}

	/**
	 * Exact match on each comma-separated item, so with options "a,bc" hasOption("bc") is true but
	 * hasOption("b") is false, and spaces around names count.
	 */
	public boolean hasOption(String optionName) {
		String[] options = getOptions().split(",");
		if (options != null)
			for (String o : options) {
				if (o.equals(optionName)) {
					return true;
				}
			}
		return false;
	}

	/**
	 * Returns the token saved by setCurrentSessionToken for the same appToken, or null, and
	 * deletes it so a second call returns null.
	 */
	public String pullPreviousSessionToken(String appToken) {
        String itemName = "previousSessionToken";

        if (appToken != null) {
			itemName = "previousSessionToken" + appToken;
		}

		SharedPreferences p = getSharedPreferences();
		String previousLanviZaSessionToken = p.getString(itemName, null);

		SharedPreferences.Editor e = getSharedPreferences().edit();
		// remove the stored token once it has been read
		e.remove(itemName);
		e.commit();
		return previousLanviZaSessionToken;
	}

	/**
	 * Not a read of the store at call time; the value comes from construction, before this
	 * instance saved anything.
	 */
	public int pullStoredBuildId() {
		return storedBuildId;
	}

	public void removeOptionsFromSharedPreferences() {
		getSharedPreferences().edit().remove("options").commit();
	}

	public void saveBuildIdToSharedPreferences(int newBuildId) {
		SharedPreferences.Editor e = getSharedPreferences().edit();
		e.putInt("buildId", newBuildId);
		e.commit();
	}

	public void saveCredentialsToSharedPreferences(int testerId, String secret) {

		SharedPreferences.Editor e = getSharedPreferences().edit();
		e.putInt("testerId", testerId);
		e.putString("secret", secret);
		e.commit();
	}

	/**
	 * Saves the build id alongside the options so getOptionsFromSharedPreferences can reject them
	 * for a different build.
	 */
	public void saveOptionsToSharedPreferences(String newOptions) {
		SharedPreferences.Editor e = getSharedPreferences().edit();
		e.putString("options", newOptions);
		e.putInt("buildId", buildId);
		e.commit();
	}

	/**
	 * Reports the given session token as ended now, using a new client on the app server endpoint.
	 */
	public void sendClosePreviousSession(final String key) {
		RestClient r = new RestClient(appServerEndpoint);
		RequestParams params = new RequestParams();
		params.put("sessionToken", key);
		params.put("endTime", String.valueOf(System.currentTimeMillis()));

		// the response is ignored; in case of failure we do nothing
		r.closePreviousSession(params, new AsyncHttpResponseHandler());
	}

	/**
	 * Uses the same key scheme as pullPreviousSessionToken, so every call with a null appToken
	 * shares one plain key.
	 */
	public void setCurrentSessionToken(String currentToken, String appToken) {

        String itemName = "previousSessionToken";
        if (appToken != null) {
			itemName = "previousSessionToken" + appToken;
		}

		SharedPreferences.Editor e = getSharedPreferences().edit();
		e.putString(itemName, currentToken);
		e.commit();
	}

}
