/*
 * Wraps a window's existing Window.Callback so that touch and key input is recorded into an
 * EventQueue before each call is passed on to the original callback. installTouchCallback swaps
 * the wrapper into a window at most once and returns a muter that flips the shared mute flag;
 * while muted, events are only forwarded. Each recorded touch is hit-tested against the window
 * decor views and skipped if the hit view is hidden in layout. Otherwise it is stored as a scaled
 * input record and, when user interactions are enabled, a down is paired with an up by view text
 * to emit a button-pressed event. Exceptions raised while recording are caught, so delivery to the
 * original callback still happens.
 */
package com.lanviza.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lanviza.config.Options;
import com.lanviza.events.Event;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class TouchHelper implements Window.Callback {

	/**
	 * Handle returned by installTouchCallback so a caller can pause and resume recording without
	 * removing the wrapper from the window.
	 */
	public interface TouchHelperMuter {
		public void mute();
		public void unmute();
	}

	/**
	 * Values for the "t" entry, which tells touch records apart from key records in the input
	 * queue.
	 */
	private static final int INPUT_TYPE_TOUCH = 0;
	private static final int INPUT_TYPE_KEY = 1;

	/**
	 * Values for the "kind" entry of interaction events; this class only ever emits
	 * BUTTON_PRESSED.
	 */
	private static final int USER_INTERACTION_SWIPE = 0;
	private static final int USER_INTERACTION_BUTTON_PRESSED = 1;
	private static final int USER_INTERACTION_TABLE_CELL_PRESSED = 2;
	private static final int USER_INTERACTION_CHECKPOINT_REACHED = 3;
	private static final int USER_INTERACTION_UNUSED = 4;
	private static final int USER_INTERACTION_DIALOG_APPEARED = 5;
	private static final int USER_INTERACTION_DIALOG_DISMISSED = 6;
	private static final int USER_INTERACTION_TEXT_FIELD_LOST_FOCUS = 7;

	private EventQueue queue;
	private Options options;
	/**
	 * The callback the window had before wrapping; every Window.Callback method ends by delegating
	 * to it, so app behaviour is unchanged.
	 */
	private Window.Callback callback;
	/**
	 * Set and cleared only through the muter; when true, both dispatch methods skip recording
	 * entirely.
	 */
	private boolean mute = false;
	/**
	 * Text of the view under the finger at the last ACTION_DOWN; it is not cleared after ACTION_UP
	 * and is overwritten on the next down.
	 */
	private String textViewOnActionDown;
	private HiddenViews hiddenViews;

	// Keep track of windows that have the touch helper installed
	private static final WeakHashMap<Window, Boolean> installed = new WeakHashMap<Window, Boolean>();

	public TouchHelper(EventQueue queue, Options options,
                       Window.Callback originalCallback, HiddenViews hiddenViews) {
		this.queue = queue;
		this.options = options;
		this.callback = originalCallback;
		this.hiddenViews = hiddenViews;
	}

	/**
	 * Builds a two-entry map of kind plus label and queues it as an Event with type code 26.
	 */
	private void addButtonPressedEvent(String text) {
		Map<String, Object> data = new HashMap<String, Object>(2);
		data.put("kind", USER_INTERACTION_BUTTON_PRESSED);
		data.put("label", text);
		Event event = new Event(26, data);
		queue.add(event);
	}

	/**
	 * Queues raw touch or key data as an Event with type code 3.
	 */
	private void addInputEvent(Map<String, Integer> data) {
		Event event = new Event(3, data);
		queue.add(event);
	}

	/**
	 * Hit-tests raw screen coordinates, which is the same space pointInView uses via
	 * getLocationOnScreen.
	 */
	private View getHitView(MotionEvent evt) {
		int pointerX = (int) evt.getRawX();
		int pointerY = (int) evt.getRawY();
		View allDecorViews[] = WindowManagerHelper.getWindowDecorViews();
		// Walks the decor views from the end of the array backward, so where two windows both
		// contain the point the later array entry wins; returns null if none contains it.
		for (int z = 0; z < allDecorViews.length; z++) {
			int idx = allDecorViews.length - 1 - z;
			View view = ViewUtils.hittestView(allDecorViews[idx], pointerX,
					pointerY);
			if (view != null)
				return view;
		}
		return null;
	}

	/**
	 * For example, pressing on a button labelled "OK" stores "OK"; lifting over a view whose text
	 * is also "OK" queues a button press, while sliding off onto "Cancel" queues nothing. A down
	 * on a view with no text stores null, so the next up emits nothing.
	 */
	private void handleHitTest(MotionEvent evt, View hitView) {
		// The up check runs before the down check, so one event never compares against itself;
		// getAction() carries pointer-index bits, so only the plain first-pointer down and final
		// up match.
		if (evt.getAction() == MotionEvent.ACTION_UP
				&& textViewOnActionDown != null) {
			String textOnActionUp = ViewUtils.getTextFromView(hitView);
			if (textViewOnActionDown.equals(textOnActionUp)) {
				addButtonPressedEvent(textOnActionUp);
			}
		}
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			textViewOnActionDown = ViewUtils.getTextFromView(hitView);
		}
	}

	/**
	 * Returned when no window can be found or the window is already wrapped, so callers can always
	 * call mute and unmute without a null check.
	 */
	static final public TouchHelperMuter noopMuter = new TouchHelperMuter() {
		@Override
		public void mute() {}

		@Override
		public void unmute() {}
	};

	/**
	 * Installs a touch capturing callback with the given View's window.
	 * @return a reference that allows muting the returned callback
	 */
	public static TouchHelperMuter installTouchCallback(View view, EventQueue queue,
			Options options, HiddenViews hiddenViews) {
		// A null window leaves nothing to wrap, so the no-op muter is returned.
		Window window = WindowManagerHelper.getWindowFromView(view);
		if (window == null) {
			return noopMuter;
		}
		// Prevents stacking a second wrapper on the same window; only the first caller's muter
		// controls the installed helper.
		if(installed.containsKey(window)) {
			return noopMuter;
		}
		// The current callback is captured before setCallback so the new wrapper can forward to
		// it.
		final TouchHelper touchCallback = new TouchHelper(queue, options, window.getCallback(), hiddenViews);
		installed.put(window, true);
		window.setCallback(touchCallback);
		return new TouchHelperMuter() {
			@Override
			public void mute() {
				touchCallback.muteHelper();
			}
			@Override
			public void unmute() {
				touchCallback.unmuteHelper();
			}
		};
	}

	private void muteHelper() {
		mute = true;
	}

	private void unmuteHelper() {
		mute = false;
	}

	/**
	 * Events other than touch and key events pass straight through unrecorded.
	 */
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
		return this.callback.dispatchGenericMotionEvent(motionEvent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {

		if (mute) {
			return callback.dispatchKeyEvent(keyEvent);
		}

		// Records the action and key code only; any exception is swallowed so the key still
		// reaches the app.
		try {

			Map<String, Integer> data = new HashMap<String, Integer>(4);
			data.put("t", INPUT_TYPE_KEY);
			data.put("act", keyEvent.getAction());
			data.put("kc", keyEvent.getKeyCode());
			addInputEvent(data);

		} catch (Exception ex) {
		}

		return this.callback.dispatchKeyEvent(keyEvent);
	}

	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
		return this.callback.dispatchKeyShortcutEvent(keyEvent);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(
			AccessibilityEvent accessibilityEvent) {
		return this.callback.dispatchPopulateAccessibilityEvent(accessibilityEvent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {

		if (mute) {
			return callback.dispatchTouchEvent(motionEvent);
		}

		try {

			// May be null when no decor view contains the point.
			View hitView = getHitView(motionEvent);

			boolean skipInput = hiddenViews.isHiddenInLayout(hitView);
			if (!skipInput) {
				float touchX = motionEvent.getRawX();
				float touchY = motionEvent.getRawY();

				// scale coordinates
				int newX = (int) (touchX * options.getVideoScaling());
				int newY = (int) (touchY * options.getVideoScaling());

				Map<String, Integer> data = new HashMap<String, Integer>(4);
				data.put("t", INPUT_TYPE_TOUCH);
				data.put("act", motionEvent.getAction());
				data.put("x", newX);
				data.put("y", newY);
				addInputEvent(data);

				// The button-press tracking runs only for touches that were also recorded, so
				// touches on hidden views never produce a label.
				if (options.isUserInteractionsEnabled()) {
					handleHitTest(motionEvent, hitView);
				}
			}

		} catch (Throwable ex) {
			Log.e("TouchHelper", "Exception during dispatch", ex);
		}

		return callback.dispatchTouchEvent(motionEvent);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
		return this.callback.dispatchTrackballEvent(motionEvent);
	}

	@Override
	@TargetApi(11)
	public void onActionModeFinished(ActionMode actionMode) {
		// On platforms below API 11 the original callback has no such method, so the call is
		// skipped.
		if (Build.VERSION.SDK_INT >= 11) {
			this.callback.onActionModeFinished(actionMode);
		}
	}

	@Override
	@TargetApi(11)
	public void onActionModeStarted(ActionMode actionMode) {
		if (Build.VERSION.SDK_INT >= 11) {
			this.callback.onActionModeStarted(actionMode);
		}
	}

	@Override
	public void onAttachedToWindow() {
		this.callback.onAttachedToWindow();
	}

	@Override
	public void onContentChanged() {
		this.callback.onContentChanged();
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		return this.callback.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return this.callback.onCreatePanelView(featureId);
	}

	@Override
	public void onDetachedFromWindow() {
		this.callback.onDetachedFromWindow();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem menuItem) {
		return this.callback.onMenuItemSelected(featureId, menuItem);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return this.callback.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		this.callback.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		return this.callback.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onSearchRequested() {
		return this.callback.onSearchRequested();
	}

	@Override
	public boolean onSearchRequested(android.view.SearchEvent searchEvent) {
		return this.callback.onSearchRequested(searchEvent);
	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
		this.callback.onWindowAttributesChanged(layoutParams);
	}

	@Override
	public void onWindowFocusChanged(boolean b) {
		this.callback.onWindowFocusChanged(b);
	}

	@Override
	@TargetApi(11)
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
		// Below API 11 there is nothing to delegate to, and null means no action mode is started.
		if (Build.VERSION.SDK_INT >= 11) {
			return this.callback.onWindowStartingActionMode(callback);
		}
		return null;
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
		return this.callback.onWindowStartingActionMode(callback, type);
	}

}
