/*
 * Follows which activity is in front and whether the app has left the foreground, using
 * Application.ActivityLifecycleCallbacks events, and relays changes to a LifecycleCallbacks
 * listener. A resume records the activity, reports a changed class name and reports a return from
 * the background. A pause drops the held activity, and a later stop that finds no activity reports
 * the move to the background.
 */
package com.lanviza.appState;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.Config;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;

public class Lifecycle implements Application.ActivityLifecycleCallbacks {
	private String lastActivityName;
	private String currentActivityName;
	/**
	 * Weak, so this tracker never keeps an activity alive; get() can return null once the activity
	 * is collected.
	 */
	private WeakReference<Activity> currentActivity;
	private final LifecycleCallbacks lifecycleCallbacks;
	/**
	 * Starts false, so the first resume does not call appMovedToForeground.
	 */
	private boolean appInBackground = false;

	/**
	 * Handles lifecycle changes and notifies {@link LifecycleCallbacks}
	 */
	public Lifecycle (Context context, LifecycleCallbacks lifecycleCallbacks) {
		this.lifecycleCallbacks = lifecycleCallbacks;
		if (context instanceof Activity) {
			setCurrentActivity((Activity) context);
		}
	}

	/**
	 * Reads ActivityThread's private mActivities map by reflection and returns the activity of the
	 * first record whose paused field is false. Any exception, or finding no unpaused record,
	 * gives null.
	 */
	private static Activity getRunningActivity() {
		try {
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Map activities = (Map) activitiesField.get(activityThread);
			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		} catch (Exception ignore) {}
		return null;
	}

	/**
	 * The flag makes repeated stops report the background only once, until a resume clears it.
	 */
	private void onAppMovedToBackground() {
		if (!appInBackground) {
			lifecycleCallbacks.appMovedToBackground();
		}

		appInBackground = true;
	}

	private void onAppMovedToForeground(Activity activity) {
		if (appInBackground) {
			lifecycleCallbacks.appMovedToForeground(activity);
		}

		appInBackground = false;
	}

	/**
	 * Reports only when the resumed class name differs from the last one reported; resuming the
	 * same class again reports nothing.
	 */
	private void onScreenshotNameChanged() {
		if ((currentActivityName != null) && !currentActivityName.equals(lastActivityName)) {
			lastActivityName = currentActivityName;
			lifecycleCallbacks.onActivityChanged(lastActivityName);
		}
	}

	/**
	 * returns current activity
	 */
	public Activity getCurrentActivity() {
		// currentActivity is null after each pause and before the first resume unless the
		// constructor got an Activity; in those gaps the reflective scan is used.
		if (currentActivity != null) {
			return currentActivity.get();
		} else {
			return getRunningActivity();
		}
	}

	public boolean isAppInBackground() {
		return appInBackground;
	}

	@Override
	public void onActivityCreated (Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted (Activity activity) {
	}

	@Override
	public void onActivityResumed (Activity activity) {
		// The full class name is what gets compared, so two instances of one activity class count
		// as the same screen.
		currentActivityName = activity.getClass().getName();
		onScreenshotNameChanged();

		setCurrentActivity(activity);
		onAppMovedToForeground(activity);
		Log.d(Config.TAG, "onActivityResumed " + currentActivityName);

		lifecycleCallbacks.onActivityResumed(activity);
	}

	@Override
	public void onActivityPaused (Activity activity) {
		currentActivity = null;
		lifecycleCallbacks.onActivityPaused(activity);
	}

	@Override
	public void onActivityStopped (Activity activity) {
		// If another activity has already resumed, it is held here and no background move is
		// reported.
		if (getCurrentActivity() == null) {
			onAppMovedToBackground();
		}
	}

	@Override public void onActivitySaveInstanceState (Activity activity, Bundle bundle) {}

	@Override public void onActivityDestroyed (Activity activity) {}

	/**
	 * Package-private; the constructor also uses it when its context is an Activity.
	 */
	void setCurrentActivity (Activity activity) {
		this.currentActivity = new WeakReference<>(activity);
	}
}
