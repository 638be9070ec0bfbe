/*
 * Gives every lifecycle and SDK event a no-op method, so a listener overrides only what it handles
 * and the dispatcher can call any method on any subscriber. The events cover moves to the
 * foreground and background, activity changes, session start, failure and stop, crashes, attached
 * files and logged throwables.
 */
package com.lanviza.appState;

import android.app.Activity;
import android.content.Context;

import com.lanviza.modules.capture.BitmapAndViewNode;

import org.json.JSONObject;

import java.io.File;

/**
 * Listener base for app lifecycle changes (from Lifecycle) and SDK events (from EventBus). Every
 * method does nothing; subclasses override the ones they need.
 */
public class LifecycleCallbacks {
    public void appMovedToBackground() {
    }

    /**
     * @param context the activity that came to the foreground
     */
    public void appMovedToForeground(Context context) {
    }

    public void onActivityChanged(String activityName) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onStartNewSession(Context context) {
    }

    public void onSessionStarted(Context context, JSONObject startResponse) {
    }

    public void onStartSessionFailure() {
    }

    public void onStopSession() {
    }

    /**
     * Runs on the crashing thread; lastScreen may be null.
     */
    public void onCrash(Context context, BitmapAndViewNode lastScreen) {
    }

    public void onAttachFile(File file) {
    }

    /**
     * Two overloads: one takes a ready text description, the other the throwable itself.
     */
    public void onLogThrowable(String description) {
    }

    public void onLogThrowable(Throwable throwable) {
    }
}
