/*
 * Sends GET and POST requests through HttpRequest on a static, cached pool of daemon threads. The
 * query string, form body or multipart body is built from RequestParams. Each request reports
 * onStart, then onSuccess or onFailure, then onFinish through deliver. deliver either posts to the
 * Handler captured when the client was built or runs inline on the worker. Every client shares the
 * one pool, and its daemon threads do not keep the JVM alive.
 */
package com.lanviza.library.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.Config;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs each request on a shared pool of daemon worker threads. The callbacks go to the Looper of
 * the thread that created the client when it has one (e.g. the main thread), otherwise they run on
 * the worker thread. A null handler is allowed.
 */
public class AsyncHttpClient {
	/**
	 * A cached pool reuses idle threads and creates new ones as needed, so many requests can run
	 * at once.
	 */
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "lanviza-http");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Fixed at construction from the constructing thread's Looper, so a client built on a thread
	 * without a looper calls back on the worker threads.
	 */
	private final Handler callbackHandler = Looper.myLooper() != null ? new Handler(Looper.myLooper()) : null;
	/**
	 * Defaults to 10 s and is read when each request starts running on its worker.
	 */
	private int timeout = 10 * 1000;

	/**
	 * Connect and read timeout in milliseconds.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * The params are URL-encoded into the query string.
	 */
	public void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		send(HttpRequest.Method.GET, url, params, null, null, handler);
	}

	/**
	 * The params go form-urlencoded, or as multipart when they hold a stream or file.
	 */
	public void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		// POST always gets params, even empty ones, so it takes the form-urlencoded path and never
		// the raw-body path.
		send(HttpRequest.Method.POST, url, params == null ? new RequestParams() : params, null, null, handler);
	}

	/**
	 * Posts the bytes as they are, with the given content type. The context is not used.
	 */
	public void post(Context context, String url, byte[] body, String contentType, AsyncHttpResponseHandler handler) {
		send(HttpRequest.Method.POST, url, null, body, contentType, handler);
	}

	private void send(final HttpRequest.Method method, final String url, final RequestParams params, final byte[] body,
			final String contentType, AsyncHttpResponseHandler handler) {
		// deliver calls this wrapper on every path, without checking the caller's handler itself.
		final AsyncHttpResponseHandler h = new NullSafeAsyncHttpResponseAdapter(handler);
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				deliver(h, 0, null, null);
				try {
					String target = url;
					byte[] data = body;
					Map<String, String> headers = new HashMap<>();
					headers.put("Accept-Encoding", "gzip");
					if (method == HttpRequest.Method.GET) {
						String query = params == null ? "" : params.toQueryString();
						if (!query.isEmpty()) {
							// Uses & when the url already has a query; for example, a?x=1 plus y=2
							// gives a?x=1&y=2.
							target += (url.contains("?") ? "&" : "?") + query;
						}
					} else if (params != null && params.isMultipart()) {
						// nanoTime gives each request its own boundary string.
						String boundary = "lanviza" + System.nanoTime();
						data = params.toMultipart(boundary);
						headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
					} else if (params != null) {
						data = params.toQueryString().getBytes("UTF-8");
						headers.put("Content-Type", "application/x-www-form-urlencoded");
					} else if (contentType != null) {
						headers.put("Content-Type", contentType);
					}

					// Each request gets its own header map, which always asks for gzip.
					HttpRequest request = new HttpRequest(target).setTimeout(timeout).withHeaders(headers).prepare(method);
					if (data != null) {
						request.withData(data);
					}
					HttpResponse response = request.connect();
					// code() and string() rethrow the IOException of a failed request or an HTTP error
					int code = response.code();
					String content = response.string();
					// Any 2xx code counts as success; other codes go to onFailure together with
					// the body.
					if (code >= 200 && code < 300) {
						deliver(h, 1, null, content);
					} else {
						deliver(h, 2, new IOException("HTTP " + code), content);
					}
				} catch (Throwable t) {
					deliver(h, 2, t, null);
				}
				// Runs after both success and failure, so onFinish is always the last callback.
				deliver(h, 3, null, null);
			}
		});
	}

	/**
	 * Calls onStart (0), onSuccess (1), onFailure (2) or onFinish (3) on the callback thread.
	 */
	private void deliver(final AsyncHttpResponseHandler h, final int callback, final Throwable error, final String content) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Exceptions from user callbacks are logged and not rethrown, so they do not break
				// the worker or the looper.
				try {
					switch (callback) {
						case 0: h.onStart(); break;
						case 1: h.onSuccess(content); break;
						case 2: h.onFailure(error, content); break;
						default: h.onFinish(); break;
					}
				} catch (Throwable t) {
					Log.e(Config.TAG, "Exception in http callback", t);
				}
			}
		};
		// A Handler runs messages in the order they were posted, so the four callbacks keep their
		// order on the looper thread.
		if (callbackHandler != null) {
			callbackHandler.post(r);
		} else {
			r.run();
		}
	}
}
