/*
 * Wraps another handler and forwards start, success, failure and finish callbacks to it, doing
 * nothing when it was built with null, so callers can pass an optional handler without checking
 * it.
 */
package com.lanviza.library.http;

public class NullSafeAsyncHttpResponseAdapter extends AsyncHttpResponseHandler {
	private AsyncHttpResponseHandler responseHandler;

	public NullSafeAsyncHttpResponseAdapter(AsyncHttpResponseHandler responseHandler) {
		super();
        this.responseHandler = responseHandler;
	}

	@Override
	public void onFailure(Throwable error, String content) {
        if (responseHandler != null) {
            responseHandler.onFailure(error, content);
        }
    }

	@Override
	public void onFinish() {
        if (responseHandler != null) {
            responseHandler.onFinish();
        }
    }

	@Override
	public void onStart() {
        if (responseHandler != null) {
            responseHandler.onStart();
        }
    }

	@Override
	public void onSuccess(String response) {
        if (responseHandler != null) {
            responseHandler.onSuccess(response);
        }
    }
}
