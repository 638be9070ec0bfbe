/*
 * Base class to subclass, overriding only the callbacks needed; AsyncHttpClient decides which
 * thread they run on.
 */
package com.lanviza.library.http;

/**
 * Callbacks of one AsyncHttpClient request, all no-ops here: onStart, then onSuccess (2xx) or
 * onFailure, then always onFinish.
 */
public class AsyncHttpResponseHandler {

	public AsyncHttpResponseHandler() {
	}

	public void onStart() {
	}

	public void onSuccess(String content) {
	}

	/**
	 * @param content the response body, or null when there is none
	 */
	public void onFailure(Throwable error, String content) {
	}

	public void onFinish() {
	}
}
