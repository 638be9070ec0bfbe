/*
 * Maps named server operations onto requests against one base endpoint, choosing the operation
 * through a method query parameter taken from Strings constants. Most calls post RequestParams
 * through a new AsyncHttpClient for each request. closePreviousSession uses GET with method added
 * to the params, and screenshots post raw bytes with their params in the query string. Events are
 * gzip-compressed and posted as JSON, with a plain form post if that fails. Results reach the
 * caller only through the supplied AsyncHttpResponseHandler.
 */
package com.lanviza.library.net;

import android.net.Uri;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.AsyncHttpClient;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.utils.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RestClient {

	public static final int REASON_MUTED = 100;
    public static final int REASON_EXPIRED = 101;
    public static final int REASON_INVALID_TOKEN = 107;
    public static final int REASON_SESSION_NOT_STARTED = 119;

    public static final int REASON_PERMANENT_REDIRECT = 122;


    public static final int API_VERSION = 2;
    public final String endpoint;
    private static final String BUILD_PARAM = "build";
    private static final String SESSION_TOKEN_PARAM = "sessionToken";
    private static final String DATA_PARAM = "data";

    public RestClient(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * The output buffer starts at the input size as a guess; close must come before toByteArray
     * because it writes the remaining deflated data and the gzip trailer.
     */
    private byte [] compress(byte [] bytes) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream( bytes.length );
        GZIPOutputStream gzip = new GZIPOutputStream( baos );
        gzip.write( bytes );
        gzip.close();

        bytes = baos.toByteArray();
        baos.close();

        return bytes;
    }

    public void addAnonymousCrashReport(RequestParams params, AsyncHttpResponseHandler handler) {
        post(Strings.REST_METHOD_ADD_ANONYMOUS_CRASH, params, handler);
    }

    public void addAnonymousUserFeedback(RequestParams params, AsyncHttpResponseHandler handler) {
        Log.d(Config.TAG, "Sending anonymous feedback to:  " + Strings.clean(endpoint));
        post(Strings.REST_METHOD_ADD_ANONYMOUS_USER_FEEDBACK, params, handler);
    }

    public void addAudioRecording(RequestParams params, AsyncHttpResponseHandler handler) {
        post(Strings.REST_METHOD_ADD_AUDIO_RECORDING, params, handler);
    }

    public void addBuildInfo(RequestParams params, AsyncHttpResponseHandler handler) {
        post(Strings.REST_METHOD_ADD_BUILD_INFO, params, handler);
    }

    public void addCrashReport(RequestParams params, AsyncHttpResponseHandler handler) {
        post(Strings.REST_METHOD_ADD_CRASHREPORT, params, handler);
    }

    public void addCrashReportForSession(String data, String sessionToken, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // These are the same keys as SESSION_TOKEN_PARAM and DATA_PARAM, which sendEvents uses in
        // its fallback.
        params.put("sessionToken", sessionToken);
        params.put("data", data);
        addCrashReport(params, handler);
    }

    public void addEncryptedScreenshot(Map <String, String> params, byte [] bytes, AsyncHttpResponseHandler handler) {
        // Each map entry becomes an encoded query parameter after method, and the bytes go as the
        // raw body with a binary content type and a null Context.
        Uri.Builder builder = Uri.parse(getRestEndpoint(Strings.REST_METHOD_ADD_ENCRYPTED_SCREENSHOT)).buildUpon();

        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }

        String url = builder.toString();

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, url, bytes, "application/octet-stream", handler);
    }

    public void addEvents(String buildToken, String sessionToken, String events, AsyncHttpResponseHandler handler) {
        // Both overloads share sendEvents; this one targets the client's own endpoint, the next
        // one a base the caller gives.
        String url = getRestEndpoint(endpoint, Strings.REST_METHOD_ADD_EVENTS, buildToken, sessionToken);
        sendEvents(buildToken, sessionToken, events, handler, url);
    }

    public void addEvents(String buildToken, String sessionToken, String endPoint, String events, AsyncHttpResponseHandler handler) {
        String url = getRestEndpoint(endPoint, Strings.REST_METHOD_ADD_EVENTS, buildToken, sessionToken);
        sendEvents(buildToken, sessionToken, events, handler, url);
    }

    public void addScreenshot(RequestParams params, AsyncHttpResponseHandler handler) {
        post(Strings.REST_METHOD_ADD_SCREENSHOT, params, handler);
    }

    public void addScreenshot(Map <String, String> params, byte [] bytes, AsyncHttpResponseHandler handler) {
        Uri.Builder builder = Uri.parse(getRestEndpoint(Strings.REST_METHOD_ADD_SCREENSHOT)).buildUpon();

        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }

        String url = builder.toString();

        AsyncHttpClient client = new AsyncHttpClient();
        // Same scheme as addEncryptedScreenshot, but the body is labelled image/jpeg and sent to
        // the screenshot method.
        client.post(null, url, bytes, "image/jpeg", handler);
    }

    public void addUserFeedback(RequestParams params, AsyncHttpResponseHandler handler) {
        Log.d(Config.TAG, "Sending feedback to:  " + Strings.clean(endpoint));
        post(Strings.REST_METHOD_ADD_USER_FEEDBACK, params, handler);
    }

    public void attachFile(RequestParams params, AsyncHttpResponseHandler handler) {
        Log.d(Config.TAG, "Sending file to:  " + Strings.clean(endpoint));
        post(Strings.REST_METHOD_ATTACH_FILE, params, handler);
    }

    public void closePreviousSession(RequestParams params, AsyncHttpResponseHandler handler) {
        get(Strings.REST_METHOD_CLOSE_PREVIOUS_SESSION, params, handler);
    }

    private void get(String method, RequestParams params, AsyncHttpResponseHandler handler) {
        // The caller's params object gets the method key added, so reusing it for another call
        // carries that key along.
        params.put("method", method);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(endpoint, params, handler);
    }

    public void getDistributionStatus(RequestParams params, AsyncHttpResponseHandler handler) {
        post(Strings.REST_METHOD_GET_DISTRIBUTION_STATUS, params, handler);
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * For example, endpoint E and method m give "E?method=m".
     */
    private String getRestEndpoint(String method) {
        return endpoint + "?method=" + method;
    }

    /**
     * With E, m, b and s this gives "E?method=m&build=b&sessionToken=s"; the tokens are inserted
     * as they are, without encoding.
     */
    private static String getRestEndpoint(String endpoint, String method, String buildToken, String sessionToken) {
        return endpoint + "?method=" + method + "&" + BUILD_PARAM + "=" + buildToken + "&" + SESSION_TOKEN_PARAM + "=" + sessionToken;
    }

    private void post(String method, RequestParams params, AsyncHttpResponseHandler handler) {
        post(method, params, handler, null);
    }

    /**
     * A null timeout keeps the AsyncHttpClient default; only startSession passes one.
     */
    private void post(String method, RequestParams params, AsyncHttpResponseHandler handler, Integer timeout) {
        AsyncHttpClient client = new AsyncHttpClient();
        if (timeout != null) {
            client.setTimeout(timeout);
        }
        client.post(getRestEndpoint(method), params, handler);
    }

    private void postJson(String url, byte [] bytes, AsyncHttpResponseHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(null, url, bytes, "application/json", handler);
    }

    public void resumeSession(RequestParams params, AsyncHttpResponseHandler handler) {
        post(Strings.REST_METHOD_SESSION_RESUME, params, handler);
    }

    private void sendEvents(String buildToken, String sessionToken, String events, AsyncHttpResponseHandler handler, String url) {
        byte [] bytes;

        try {
            // Any Throwable from encoding, compressing or starting the post sends the events
            // uncompressed as form fields instead, with both tokens repeated in the body.
            bytes = compress(events.getBytes("UTF-8"));
            postJson(url, bytes, handler);
        } catch (Throwable t) {
            // something went wrong
            RequestParams params = new RequestParams();
            params.put(BUILD_PARAM, buildToken);
            params.put(SESSION_TOKEN_PARAM, sessionToken);
            params.put(DATA_PARAM, events);
            // url is already the full addEvents URL, so it is posted to as it is.
            new AsyncHttpClient().post(url, params, handler);
        }
    }

    public void setUserData(RequestParams params, AsyncHttpResponseHandler handler) {
        post(Strings.REST_METHOD_SET_USER_DATA, params, handler);
    }

    public void startSession(RequestParams params, AsyncHttpResponseHandler handler) {
        // 1000 * 30 = 30000, passed to setTimeout on this request's own client only.
        post(Strings.REST_METHOD_SESSION_START, params, handler, 1000 * 30);
    }
}
