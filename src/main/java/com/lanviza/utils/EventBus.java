/*
 * Keeps an append-only list of lifecycle listeners and offers one dispatch method per callback.
 * Each dispatch walks the list and calls the matching callback inside its own try block, logging
 * whatever escapes, so SDK code can raise an event without guarding against listener faults. There
 * is no removal, and nothing is queued or moved to another thread.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.modules.capture.BitmapAndViewNode;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes SDK events to every listener, synchronously on the caller's thread and in registration
 * order. A failing listener does not stop the others.
 */
public class EventBus {
	/**
	 * Copy-on-write: a dispatch iterates a snapshot, so a listener added during a dispatch gets
	 * only later events, and no ConcurrentModificationException can occur.
	 */
	private final List<LifecycleCallbacks> listeners = new CopyOnWriteArrayList<>();

	/**
	 * No duplicate check: a listener added twice receives each event twice.
	 */
	public void addListener(LifecycleCallbacks listener) {
		listeners.add(listener);
	}

	/**
	 * Errors as well as exceptions land here; the throwable is logged under the SDK tag and then
	 * dropped.
	 */
	private static void failed(Throwable t) {
		Log.e(Config.TAG, "Listener failed", t);
	}

	public void dispatchOnActivityPaused(Activity activity) {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onActivityPaused(activity);
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	public void dispatchOnActivityResumed(Activity activity) {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onActivityResumed(activity);
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	public void dispatchOnStartNewSession(Context context) {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onStartNewSession(context);
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	public void dispatchOnSessionStarted(Context context, JSONObject startResponse) {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onSessionStarted(context, startResponse);
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	public void dispatchOnStartSessionFailure() {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onStartSessionFailure();
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	public void dispatchStopSession() {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onStopSession();
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	/**
	 * Runs on the crashing thread.
	 */
	public void dispatchOnCrash(Context context, BitmapAndViewNode lastScreen) {
		// Listeners run one after another on the crashing thread, so a slow one delays all later
		// ones.
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onCrash(context, lastScreen);
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	public void dispatchOnAttachFile(File file) {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onAttachFile(file);
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	public void dispatchOnLogThrowable(String description) {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onLogThrowable(description);
			} catch (Throwable t) {
				failed(t);
			}
		}
	}

	public void dispatchOnLogThrowable(Throwable throwable) {
		for (LifecycleCallbacks l : listeners) {
			try {
				l.onLogThrowable(throwable);
			} catch (Throwable t) {
				failed(t);
			}
		}
	}
}
