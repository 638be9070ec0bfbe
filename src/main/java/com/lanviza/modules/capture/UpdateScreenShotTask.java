/*
 * Periodically captures the app's visible windows, skips repeated frames, compresses each new
 * frame to JPEG and uploads it for the current session, retrying a failed upload on a later tick.
 * Each timer tick in run() passes a chain of gates, sets screenshotLocked and asks ScreenCapture
 * for a frame, through a Unity view if one exists or else on the main thread. The capture listener
 * stores the frame in shared fields and posts newScreenshotHandler to a private HandlerThread,
 * which hashes, scales, compresses and sends it. ScreenshotResponseHandler then releases the lock
 * and restarts the interval, or records a failure so the held ScreenshotPostHolder is resent on a
 * later tick.
 */
package com.lanviza.modules.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.Lifecycle;
import com.lanviza.config.Options;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Encipher;
import com.lanviza.utils.HashedBitmap;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;
import com.lanviza.utils.WindowManagerHelper;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance starts its own handler thread in the constructor, and that thread runs until
 * quit() is called.
 */
public class UpdateScreenShotTask extends TimerTask {
	public static final int IMAGE_TYPE_SCREENSHOT = 0;
	private final long SCREENSHOT_TIMING_IN_MILLIS_THRESHOLD = 150;

	private final EventQueue eventQueue;
	private final Options options;
	private final AppStateProvider stateProvider;
	private final Lifecycle lifecycle;
	private final UpdateScreenShotTaskCallback callback;
	private final HiddenViews hiddenViews;
	/**
	 * Minimum gap in milliseconds between capture cycles. It starts from the configured interval
	 * and is updated with the duration of each capture.
	 */
	private AdaptiveInterval adaptiveInterval;

	private final ScreenCapture screenCapture;

	private final HandlerThread handlerThread;
	private final Handler screenshotHandler;

	private RestClient restClient;

	private volatile boolean isScreenshotTaskAborted = false;
	private boolean sessionPaused = false;
	/**
	 * Set by run() before a capture or resend starts. It is cleared when the frame is discarded,
	 * sent, fails or is dropped. While it is set, ticks do nothing, so the timer path has at most
	 * one capture or upload in flight.
	 */
	private boolean screenshotLocked = false;

	/**
	 * Time the last cycle ended (upload finished, failed or frame skipped); run() waits
	 * adaptiveInterval past it. Starting at 0 lets the first tick capture at once.
	 */
	private long lastScreenshotTime = 0L;
	/**
	 * Duration in milliseconds of the last capture, sent to the server as the lastScreenshotTime
	 * param.
	 */
	private long timeTookToLastScreenshot;

	/**
	 * Together with screenshotPostHolder, this decides whether the next tick resends or captures:
	 * a failed status with a held post triggers a resend.
	 */
	private PreviousScreenShotSendStatus previousScreenShotSendStatus = PreviousScreenShotSendStatus.SENT;
	private ScreenshotPostHolder screenshotPostHolder;

	private int screenshotSeq = 0;

	/**
	 * Handoff fields from the capture listener to newScreenshotHandler: the listener writes them
	 * and the handler thread reads them.
	 */
	private Bitmap newScreenshot = null;
	private PixelsData newPixelsData = null;
	private ViewNode newView = null;
	private Set<String> textOnScreen = null;
	private List<AdView> newAdViews = null;
	/**
	 * Hash of the last frame that passed the comparison. It is set before upload, so a frame whose
	 * upload later fails still serves as the comparison base.
	 */
	private HashedBitmap lastScreenShotHash = null;


	private Class unityPlayerClass = null;

	private Encipher encipher = null;

	public UpdateScreenShotTask(EventQueue eventQueue, Options options, AppStateProvider stateProvider, final Lifecycle lifecycle, UpdateScreenShotTaskCallback callback) {
		screenCapture = new ScreenCapture(new ScreenCaptureListener() {
			@Override
			public void onNewScreenshot(Bitmap bitmap, ViewNode viewNode, Set<String> strings, List<AdView> adViews) {
				newScreenshot = bitmap;
				newAdViews = adViews;
				newView = viewNode;
				textOnScreen = strings;

				screenshotHandler.post(newScreenshotHandler);
				stateProvider.session().setCurrentBitmap(bitmap);
			}

			@Override
			public void onNewScreenshot(PixelsData pixelsData, long timeTook) {
				timeTookToLastScreenshot = timeTook;
				adaptiveInterval.updateInterval(timeTookToLastScreenshot);
				stateProvider.session().setCurrentBitmap(pixelsData);
				newScreenshot = null;
				newPixelsData = pixelsData;
				// Raw pixel frames carry no view tree, text or ads, so these are cleared to keep
				// stale ones off this frame. This path also feeds adaptiveInterval, because the
				// duration comes from the callback.
				newAdViews = null;
				newView = null;
				textOnScreen = null;
				screenshotHandler.post(newScreenshotHandler);
			}

			@Override
			public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder) {
				return null;
			}
		});


		// Unity capture is possible only when the Unity player view class loads; otherwise
		// unityPlayerClass stays null and run() always uses the main-thread path.
		try {
			unityPlayerClass = Class.forName(Strings.UNITY_PLAYER_VIEW);
			Log.d(Config.TAG, "unityPlayerClass found was found.");
		} catch (ClassNotFoundException e) {
			// Not a Unity app
		}

		this.eventQueue = eventQueue;
		this.options = options;
		this.stateProvider = stateProvider;
		this.lifecycle = lifecycle;
		this.callback = callback;
		this.hiddenViews = stateProvider.getHiddenViews();
		this.adaptiveInterval = new AdaptiveInterval(options.getScreenshotInterval());

		setRestClient(stateProvider.session().getRestClient());

		// Options are read once here, so later changes to Options do not reach this ScreenCapture.
		screenCapture.setHideAllUserInput(this.options.isHideUserInputEnabled());
		screenCapture.setInvalidateViewGroups(this.options.isInvalidateOnScreenshotEnabled());
		screenCapture.setInvalidateNativescript(this.options.isInvalidateNativescriptEnabled());
		screenCapture.setInvalidateAppBar(this.options.isInvalidateAppBarEnabled());
		screenCapture.setRecordTextOnScreen(this.options.recordTextOnScreen());
		screenCapture.setRecordViewTree(this.options.recordViewTree());

		// JPEG encoding and uploading run on this thread, off the main thread. Captures start only
		// from run(), after the handler below exists, so listener posts always have a handler.
		handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
		handlerThread.start();

		screenshotHandler = new Handler(handlerThread.getLooper());
	}

	/**
	 * Prefers the current activity's decor view when it is shown, and otherwise falls back to the
	 * first raw window. The array must be non-empty, which run() checks first.
	 */
	private View findActivityDecorView(final View[] views) {
		View ret = null;
		final Activity current = this.lifecycle.getCurrentActivity();
		if (null != current) {
			final Window window = current.getWindow();
			final View decorView = window.getDecorView();
			if (decorView.isShown()) {
				ret = decorView;
			}
		}

		if (null == ret) {
			ret = views[0];
		}
		return ret;
	}

	/**
	 * Returns 0 for an empty list. With findBiggestWidth it sizes the capture canvas: windows of
	 * 1080x2340 and 1080x600 give 1080x2340.
	 */
	private static int findBiggestHeight(final List<View> views) {
		int height = 0;
		for (View w : views) {
			if (height < w.getHeight()) {
				height = w.getHeight();
			}
		}
		return height;
	}

	private static int findBiggestWidth(final List<View> views) {
		int width = 0;
		for (View w : views) {
			if (width < w.getWidth()) {
				width = w.getWidth();
			}
		}
		return width;
	}

	/**
	 * Clears the held post so the next tick captures a fresh frame instead of resending, releases
	 * the lock and restarts the interval. Error paths call this too, so a dropped frame is never
	 * retried.
	 */
	private void onScreenshotUploadComplete() {
		this.previousScreenShotSendStatus = PreviousScreenShotSendStatus.SENT;
		this.screenshotPostHolder = null;
		this.newScreenshot = null;
		this.screenshotLocked = false;
		this.lastScreenshotTime = System.currentTimeMillis();
	}

	/**
	 * Keeps screenshotPostHolder, so the next tick past the interval resends the same bytes; the
	 * flag selects the encrypted or plain resend path.
	 */
	private void onScreenshotUploadFailure(final boolean isEncrypted) {
		this.previousScreenShotSendStatus = isEncrypted ? PreviousScreenShotSendStatus.FAILED_ENCRYPTED : PreviousScreenShotSendStatus.FAILED_UNENCRYPTED;
		this.screenshotLocked = false;
		this.lastScreenshotTime = System.currentTimeMillis();
	}

	/**
	 * Sorts a copy so the caller's array keeps its order. On API 21+ windows are sorted by
	 * ascending elevation (Z values 4, 0 become 0, 4); older versions keep the window manager's
	 * order. Windows that are not shown are then dropped.
	 */
	private static List<View> orderAndFilterMViews(final View[] views) {
		final View[] viewsToCapture = Arrays.copyOf(views, views.length);
		if (Build.VERSION.SDK_INT >= 21) {
			Arrays.sort(viewsToCapture, new Comparator<View>() {
				@Override
				public int compare(View objectFirst, View objectSecond) {
					return Float.compare(objectFirst.getZ(), objectSecond.getZ());
				}
			});
		}
		final List<View> ret = new ArrayList<View>();
		for (View view : viewsToCapture) {
			if (view.isShown()) {
				ret.add(view);
			}
		}
		return ret;
	}

	/**
	 * One handler is created per frame and stored in the post holder. A resend reuses it, so its
	 * size and encrypted flag apply to every attempt.
	 */
	private class ScreenshotResponseHandler extends AsyncHttpResponseHandler {
		/**
		 * Byte count of the plain JPEG, reported on success even when the encrypted payload was
		 * larger.
		 */
		private int screenshotSize;
		private boolean encrypted = false;

		public ScreenshotResponseHandler(final int screenshotSize) {
			this.screenshotSize = screenshotSize;
		}

		public boolean isEncrypted() {
			return this.encrypted;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			Log.d(Config.TAG, "Failed to send screenshot # " + UpdateScreenShotTask.this.screenshotSeq + ", Message: " + error.getMessage());
			callback.onNetworkUnavailableCallback();
			// The encrypted flag recorded at send time selects the retry path, so a resend uses
			// the same mode as the failed attempt.
			onScreenshotUploadFailure(this.encrypted);
		}

		@Override
		public void onSuccess(String content) {
			super.onSuccess(content);
			callback.onScreenshotSentSuccessfully(screenshotSize);
			onScreenshotUploadComplete();
		}

		public void setEncrypted(final boolean isEncrypted) {
			this.encrypted = isEncrypted;
		}
	}

	private Runnable newScreenshotHandler = new Runnable() {
		private ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();
		private final WeakHashMap<WebView, String> adWebViewToUrl = new WeakHashMap<WebView, String>(2);

		// Only the first ad is reported: its network, its rectangle as [left, top, right, bottom]
		// and, when adWebViewToUrl has an entry for its first WebView, the destination URL. The
		// resulting {"ads":[...]} JSON is URI-encoded into the extra param.
		private void analyzeScreenshotAds(final List<AdView> textOnScreen, final Map<String, String> params) throws JSONException {
			String destinationUrl = null;
			View adView = textOnScreen.get(0).getView();
			final List<WebView> webViews = ViewUtils.filter(adView, WebView.class);
			if (null != webViews && webViews.size() > 0) {
				WebView webView = webViews.get(0);
				if (adWebViewToUrl.containsKey(webView)) {
					destinationUrl = adWebViewToUrl.get(webView);
				}
			}

			JSONArray rect;
			JSONObject adJson;
			JSONObject extraJsonRoot = new JSONObject();
			JSONArray extraJsonAds = new JSONArray();

			adJson = new JSONObject();
			adJson.put("network", textOnScreen.get(0).getAdNetwork());
			rect = new JSONArray();
			rect.put(textOnScreen.get(0).getRect().left);
			rect.put(textOnScreen.get(0).getRect().top);
			rect.put(textOnScreen.get(0).getRect().right);
			rect.put(textOnScreen.get(0).getRect().bottom);
			adJson.put("rect", rect);
			if (destinationUrl != null) {
				adJson.put("destinationUrl", destinationUrl);
			}
			extraJsonAds.put(adJson);

			extraJsonRoot.put("ads", extraJsonAds);
			params.put("extra", Uri.encode(extraJsonRoot.toString()));
		}

		private void sendScreenshot(final String currentActivity, final Bitmap screenMap, final ViewNode root, final Set<String> textOnScreen) {
			// Black frames are discarded without upload, and the lock and interval are reset. The
			// hash set by run() still holds this black frame as the comparison base.
			if (BitmapUtils.isBlackBitmap(screenMap)) {
				Log.d(Config.TAG, Strings.BLACK_SCREENSHOT_IGNORING);
				newScreenshot = null;
				newView = null;
				UpdateScreenShotTask.this.textOnScreen = null;
				screenshotLocked = false;
				lastScreenshotTime = System.currentTimeMillis();
				return;
			}
			try {
				final long timeSent = System.currentTimeMillis();
				// The stream is reused across frames, so it must be reset before each compression
				// or the new JPEG would be appended to the old one.
				jpegByteArrayOutputStream.reset();

				final int quality = options.getJpegQuality();
				int actualWidth = 0;
				int actualHeight = 0;

				// The cast truncates: a width of 1081 at scaling 0.5 gives 540.
				actualWidth = (int) (screenMap.getWidth() * options.getVideoScaling());
				actualHeight = (int) (screenMap.getHeight() * options.getVideoScaling());

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(screenMap, actualWidth, actualHeight, true);

				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpegByteArrayOutputStream);
				// seq increases once per compressed frame. A resend reuses the stored params, so
				// it keeps its original seq.
				screenshotSeq++;
				// View tree and text events are queued only when no encipher is set. Each event
				// carries the same seq as this screenshot.
				if (encipher == null && root != null) {
					Map<String, Object> parameters = new HashMap<String, Object>(2);
					parameters.put("seq", screenshotSeq);
					parameters.put("viewNode", root);
					Event event = new Event(23, parameters);
					eventQueue.add(event);
				}

				if (encipher == null && textOnScreen != null && textOnScreen.size() > 0) {
					Map<String, Object> parameters = new HashMap<String, Object>(2);
					parameters.put("seq", screenshotSeq);
					parameters.put("textOnScreen", new ArrayList<String>(textOnScreen));
					Event event = new Event(28, parameters);
					eventQueue.add(event);
				}

				// These params are stored in the post holder with the JPEG, so a resend sends the
				// same timestamp, seq and interval.
				final Map<String, String> params = new HashMap<String, String>(8);
				params.put("sessionToken", stateProvider.session().getToken());
				params.put("seq", String.valueOf(screenshotSeq));
				params.put("timestamp", String.valueOf(timeSent));
				params.put(Strings.ACTIVITY_NAME, currentActivity);
				params.put("type", String.valueOf(IMAGE_TYPE_SCREENSHOT));
				params.put("lastScreenshotTime", String.valueOf(timeTookToLastScreenshot));
				params.put("interval", String.valueOf(adaptiveInterval.getInterval()));

				if (newAdViews != null && newAdViews.size() > 0) {
					analyzeScreenshotAds(newAdViews, params);
				}

				ScreenshotResponseHandler responseHandler = new ScreenshotResponseHandler(jpegByteArrayOutputStream.size());
				byte[] jpeg = jpegByteArrayOutputStream.toByteArray();
				// The holder is stored before sending, so a failure callback always has a post to
				// resend.
				screenshotPostHolder = new ScreenshotPostHolder(params, jpeg, responseHandler);

				// Encryption is chosen per frame from the current encipher, and the handler's flag
				// records the choice for the failure status.
				if (encipher != null) {
					Log.v(Config.TAG, "Sending out encrypted screenshot of " + jpeg.length + " bytes");

					byte[] encrypted = encipher.encrypt(jpeg);
					Log.v(Config.TAG, "Encrypted array is " + encrypted.length + " bytes");
					responseHandler.setEncrypted(true);
					UpdateScreenShotTask.this.restClient.addEncryptedScreenshot(params, encrypted, responseHandler);
				} else {
					responseHandler.setEncrypted(false);
					UpdateScreenShotTask.this.restClient.addScreenshot(params, jpeg, responseHandler);
				}
			} catch (GeneralSecurityException e) {
				// Screenshot is dropped when encryption fails, and the next one may start
				onScreenshotUploadComplete();
			} catch (Throwable t) {
				// Any other error, including running out of memory while scaling or compressing,
				// drops the frame without retry and releases the lock.
				Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT, t);
				onScreenshotUploadComplete();
			}
		}

		@Override
		public void run() {
			if (newPixelsData != null) {
				// The buffer is shared with the session, so it is converted as a copy.
				newScreenshot = Bitmap.createBitmap(BitmapUtils.makeBigEndianAndFlip(newPixelsData.getBitmapBuffer(), newPixelsData.getWidth(), newPixelsData.getHeight()), newPixelsData.getWidth(), newPixelsData.getHeight(), Bitmap.Config.ARGB_8888);
				// Cleared so a later post does not convert the same pixels again.
				newPixelsData = null;
			}

			// Nothing to process: the lock is released so the next tick can capture.
			if (newScreenshot == null) {
				screenshotLocked = false;
				return;
			}

			// When the comparison with the previous hash returns false, the frame is discarded
			// without upload and the interval restarts. The first frame always proceeds because no
			// hash exists yet.
			if (null != lastScreenShotHash) {
				if (!lastScreenShotHash.compareTo(newScreenshot)) {
					newScreenshot = null;
					newView = null;
					textOnScreen = null;
					screenshotLocked = false;
					lastScreenshotTime = System.currentTimeMillis();
					return;
				}
			}

			lastScreenShotHash = new HashedBitmap(newScreenshot);

			// Sent as NONE when no activity name is known.
			String currentActivityName = stateProvider.getCurrentActivityName() != null ? stateProvider.getCurrentActivityName() : "NONE";

			sendScreenshot(currentActivityName, newScreenshot, newView, textOnScreen);
		}
	};

	/**
	 * Stops the handler thread's looper, so frames posted after this are no longer processed.
	 */
	public void quit() {
		handlerThread.quit();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// Gates run in this order, and each returns without capturing: aborted, no client, paused,
		// Wi-Fi required but missing (which also reports network unavailable), app crashed,
		// invalid session, capture in flight, interval not yet elapsed.
		if (this.isScreenshotTaskAborted) {
			return;
		}

		if (restClient == null) {
			Log.d(Config.TAG, "restClient is not set!!");
			return;
		}

		if (this.sessionPaused) {
			return;
		}

		if (this.options.isVideoOnlyWifiEnabled()) {
			if (!NetworkStatus.hasWifi()) {
				callback.onNetworkUnavailableCallback();
				return;
			}
		}

		if (CrashHelper.hasAppCrashed()) {
			return;
		}

		if (!this.stateProvider.isValidSession()) {
			return;
		}

		if (this.screenshotLocked) {
			return;
		}

		// Example: the last cycle ended at 10000 and it is now 10400 with an interval of 500; 400
		// < 500, so this tick is skipped.
		if ((System.currentTimeMillis() - this.lastScreenshotTime) < adaptiveInterval.getInterval()) {
			return;
		}

		// A held post with a failed status is resent instead of taking a new frame. The lock stays
		// set until its response handler runs.
		if ((null != this.screenshotPostHolder) && (previousScreenShotSendStatus != PreviousScreenShotSendStatus.SENT)) {
			this.screenshotLocked = true;
			resendPreviousScreenshot(this.screenshotPostHolder);
			return;
		}

		final View[] rawViewsToCapture = WindowManagerHelper.getWindowDecorViews();
		if ((null == rawViewsToCapture) || (rawViewsToCapture.length == 0)) {
			return;
		}

		final List<View> viewsToCapture = orderAndFilterMViews(rawViewsToCapture);
		// The lock is set before either capture path and is released on the handler thread or in
		// the upload callbacks.
		this.screenshotLocked = true;
		// When a Unity player view is found, it takes over the capture and its frame arrives
		// through the pixel callback.
		if (takeScreenshotOnUnityThread(findActivityDecorView(rawViewsToCapture)) == true) {
			return;
		}
		takeScreenshotOnUiThread(viewsToCapture, this.hiddenViews);
	}

	/**
	 * Canvas size is computed on the calling thread, while the capture itself is posted to the
	 * main looper. The measured duration updates adaptiveInterval.
	 */
	private void takeScreenshotOnUiThread(final List<View> viewsToRender, final HiddenViews hiddenViews) {
		final int width = findBiggestWidth(viewsToRender);
		final int height = findBiggestHeight(viewsToRender);
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					long before = System.currentTimeMillis();
					screenCapture.takeScreenshot(width, height, hiddenViews, viewsToRender);
					timeTookToLastScreenshot = System.currentTimeMillis() - before;
					adaptiveInterval.updateInterval(timeTookToLastScreenshot);
				} catch (Throwable t) {
					Log.e(Config.TAG, Strings.EXCEPTION_WHILE_TAKING_SCREENSHOT, t);
				}
			}
		});
	}

	/**
	 * Synchronous one-off capture that is independent of the timer and shares no state with
	 * instances. It returns null when there are no windows or no bitmap reached the listener;
	 * otherwise it returns a copy of the bitmap with its view tree. Only the invalidate, view tree
	 * and text options apply here.
	 */
	public static BitmapAndViewNode takeScreenshot(final AppStateProvider provider) {
		final View[] rawViewsToCapture = WindowManagerHelper.getWindowDecorViews();
		if ((null == rawViewsToCapture) || (rawViewsToCapture.length == 0)) {
			return null;
		}

		final List<View> views = orderAndFilterMViews(rawViewsToCapture);

		final int width = findBiggestWidth(views);
		final int height = findBiggestHeight(views);

		// One-element array lets the listener pass its result out. The method returns whatever the
		// listener stored by the time takeScreenshot returns.
		final BitmapAndViewNode[] holder = {null};

		ScreenCapture sc = new ScreenCapture(new ScreenCaptureListener() {
			@Override
			public void onNewScreenshot(Bitmap bitmap, ViewNode vn, Set<String> texts, List<AdView> ads) {
				if (bitmap != null) {
					Bitmap tmp = Bitmap.createBitmap(bitmap);
					holder[0] = new BitmapAndViewNode(tmp, vn);
				}
			}


			@Override
			public void onNewScreenshot(PixelsData pixelsData, long timeTook) {
			}

			@Override
			public SurfaceHolder onSurfaceHolderCallbackSurfaceViewChanged(SurfaceHolder holder) {
				return null;
			}
		});
		sc.setInvalidateViewGroups(provider.getOptions().isInvalidateOnScreenshotEnabled());
		sc.setRecordViewTree(provider.getOptions().recordViewTree());
		sc.setRecordTextOnScreen(provider.getOptions().recordTextOnScreen());
		sc.takeScreenshot(width, height, provider.getHiddenViews(), views);
		return holder[0];
	}

	/**
	 * Returns false when Unity is absent or the decor view has no Unity player view, so run()
	 * falls back to the main-thread path. Otherwise the first match is captured.
	 */
	private boolean takeScreenshotOnUnityThread(final View decorView) {
		if (unityPlayerClass == null) {
			return false;
		}

		@SuppressWarnings("unchecked") final List<View> unityPlayerViews = ViewUtils.filter(decorView, unityPlayerClass);
		if (unityPlayerViews.isEmpty()) {
			return false;
		}
		screenCapture.takeScreenshotFromUnity(unityPlayerViews.get(0));
		return true;
	}

	/*
	 * Resends the previously failed screenshot, encrypted or not depending on
	 * the recorded failure status.
	 * */
	private void resendPreviousScreenshot(final ScreenshotPostHolder oldScreenshotData) {
		// Any throwable drops the held post the same way a success does, so it is not tried again.
		try {
			Log.d(Config.TAG, "Resending previous screenshot");

			switch (previousScreenShotSendStatus) {
				case FAILED_ENCRYPTED:
					restClient.addEncryptedScreenshot(oldScreenshotData.params, encipher.encrypt(oldScreenshotData.jpegByteArray), oldScreenshotData.screenshotResponseHandler);
					break;
				case FAILED_UNENCRYPTED:
					restClient.addScreenshot(oldScreenshotData.params, oldScreenshotData.jpegByteArray, oldScreenshotData.screenshotResponseHandler);
					break;
				// SENT means there is nothing to resend. The encrypted case encrypts the stored
				// plain JPEG bytes again.
				default:
					break;
			}
		} catch (Throwable t) {
			Log.e(Config.TAG, Strings.CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT, t);
			onScreenshotUploadComplete();
		}
	}

	/**
	 * A non-null encipher makes later frames upload encrypted and stops view tree and text events
	 * from being queued.
	 */
	public void setEncipher(Encipher encipher) {
		this.encipher = encipher;
	}

	public void setRestClient(RestClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * While paused, run() returns before any capture or resend.
	 */
	public void setSessionPaused(boolean pause) {
		this.sessionPaused = pause;
	}

	/**
	 * Hands an external bitmap straight to the handler thread, skipping run()'s gates and the
	 * lock. It still goes through the hash and black-frame checks, and it sends whatever view tree
	 * and text are currently stored.
	 */
	public void sendBitmap(Bitmap bitmap) {
		newScreenshot = bitmap;
		screenshotHandler.post(newScreenshotHandler);
	}

	/**
	 * Receives network-unavailable reports, from Wi-Fi-only gating and from every upload failure,
	 * and the plain JPEG size after each successful upload.
	 */
	public interface UpdateScreenShotTaskCallback {
		void onNetworkUnavailableCallback();

		void onScreenshotTooLong(long lastScreenshotTime);

		void onScreenshotSentSuccessfully(int byteSize);
	}

	/**
	 * A screenshot upload kept until it succeeds: its query params, the plain JPEG and its handler.
	 */
	private static class ScreenshotPostHolder {
		final Map<String, String> params;
		final byte[] jpegByteArray;
		final ScreenshotResponseHandler screenshotResponseHandler;

		ScreenshotPostHolder(Map<String, String> params, byte[] jpegByteArray, ScreenshotResponseHandler screenshotResponseHandler) {
			this.params = params;
			this.jpegByteArray = jpegByteArray;
			this.screenshotResponseHandler = screenshotResponseHandler;
		}
	}

	/**
	 * Outcome of the latest upload; run() resends only when it holds one of the two failed values.
	 */
	private enum PreviousScreenShotSendStatus {
		SENT,
		FAILED_ENCRYPTED,
		FAILED_UNENCRYPTED
	}
}
