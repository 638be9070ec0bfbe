package com.lanviza.engine;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.PixelsData;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Strings;

import java.util.Timer;

/**
 * Session holds the properties of our current session,
 * e.g. session token, endpoint, and appToken.
 *
 */
public class Session {

	/**
	 * Fixed once per process at class load, so every session in the process shares the same
	 * anonymous token.
	 */
	public static final String ANONYMOUS_TOKEN = "anonymous-" + System.currentTimeMillis();

	/**
	 * The appToken for the application.
	 */
	private String token = null;

	/**
	 * A flag indicating if we were able to send our correlation id to the server.
	 */
	private boolean isCorrelationIdSent = false;

	/**
	 * Client used to communicate with our server endpoint
	 */
	private RestClient restClient;

	/**
	 * Web session url, which tells where to open the current session in web
	 */
	private String webUrl;
    /**
	 * Timer used for recording
	 */
	private Timer recorderTimer;

	/**
	 * We store the latest incoming bitmap here for future retrieval
	 */
	private Bitmap currentBitmap;
	private PixelsData pixelsData;

	/**
	 * In case of network connectivity loss, this flag helps us notice it
	 */
	private boolean isNetworkAvailable = true;

	public Session() {}

    public Bitmap getCurrentBitmapCopy() {
        if (pixelsData != null) {
            // Converts a copy, so the stored buffer stays as read. Pixel data takes priority over
            // currentBitmap.
            return Bitmap.createBitmap(BitmapUtils.makeBigEndianAndFlip(pixelsData.getBitmapBuffer(), pixelsData.getWidth(), pixelsData.getHeight()), pixelsData.getWidth(), pixelsData.getHeight(), Bitmap.Config.ARGB_8888);
        } else if (currentBitmap != null) {
        	// Returns a new Bitmap so callers do not hold the stored one.
        	return Bitmap.createBitmap(currentBitmap);
		} else {
			return null;
		}
    }
	public Timer getRecorderTimer() {
		return recorderTimer;
	}

    public RestClient getRestClient() {
        return restClient;
    }

	public String getToken() {
		return token;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void init(String token, RestClientFactory restClientFactory, String endpoint) {
		this.token = token;

		if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
			endpoint = "http://" + endpoint + "/services/";
		}

		// Only the cleaned form is logged; the client uses the raw endpoint.
		String clean = Strings.clean(endpoint);
		Log.d(Config.TAG, "Using " + clean + " as our endpoint for events");
		this.restClient = restClientFactory.getRestClient(endpoint);
		
		// A new timer is created on every init; an earlier timer is not cancelled here.
		this.recorderTimer = new Timer("lanviza-recorder");
	}


	public boolean isNetworkAvailable() {
		return isNetworkAvailable;
	}

	public Session setCurrentBitmap(Bitmap bitmap) {
		this.currentBitmap = bitmap;
		this.pixelsData = null;
		return this;
	}

	public void setCurrentBitmap(PixelsData pixelsData) {
		this.pixelsData = pixelsData;
	}

	public void setNetworkAvailable(boolean isNetworkAvailable) {
		this.isNetworkAvailable = isNetworkAvailable;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}
}
