/*
 * Watches the accelerometer while shakes are registered and an activity is resumed. It counts
 * acceleration peaks into shakes and opens FeedbackActivity, up to the shake limit in the options.
 * The form then calls back into getEmail, isEmailRequired and sendFeedback. sendFeedback builds a
 * string map and JPEG-compresses the screenshot, stores both through FeedbackReporter, and then
 * uploads all stored feedback. The caller must forward onActivityPaused and onActivityResumed,
 * because listening follows those calls as well as register and unregister.
 */
package com.lanviza.engine.feedback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.FeedbackOptions;
import com.lanviza.activities.feedback.layouts.FeedbackActivity;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.Lifecycle;
import com.lanviza.config.Options;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.modules.capture.UpdateScreenShotTask;
import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.utils.Strings;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the feedback form on a shake (while registered and an activity is resumed) or on request,
 * and stores and uploads what the user sends.
 */
public class FeedbackManager {
    /**
     * Threshold on the length of the acceleration vector, measured in multiples of Earth gravity.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    /**
     * Three acceleration peaks, each under a second after the previous one, make a shake. Samples
     * within 100 ms of a peak belong to that peak.
     */
    private static final int SHAKE_PEAKS = 3;
    private static final long PEAK_MIN_GAP_MILLIS = 100;
    private static final long PEAK_MAX_GAP_MILLIS = 1000;

    private final Lifecycle lifecycle;
    private final AppStateProvider stateProvider;
    private final Context appContext;
    private final SensorManager sensorManager;
    /**
     * Set through setFeedbackOptions; isEmailRequired reads it, so it must be set before the form
     * asks.
     */
    private FeedbackOptions feedbackOptions;

    /**
     * Records the register/unregister request, kept apart from listening so that a resume
     * registers the sensor again only when shakes were requested.
     */
    private boolean registered = false;
    /**
     * Whether the listener is actually registered with the SensorManager; listen uses it to turn
     * repeated calls into no-ops.
     */
    private boolean listening = false;
    /**
     * peaks and lastPeakTime are changed only by the sensor callback, which counts peaks that
     * follow one another closely.
     */
    private int peaks = 0;
    private long lastPeakTime = 0;
    /**
     * Forms opened by shaking; Options.getMaxShakesAllowed caps it for this manager's session.
     */
    private int shakeCount = 0;

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Dividing each axis by gravity makes the magnitude unitless, so the threshold of 2.5
            // means 2.5 g.
            float x = event.values[0] / SensorManager.GRAVITY_EARTH;
            float y = event.values[1] / SensorManager.GRAVITY_EARTH;
            float z = event.values[2] / SensorManager.GRAVITY_EARTH;
            long now = SystemClock.elapsedRealtime();
            // Samples under the threshold, or within 100 ms of the last peak, are dropped and do
            // not move lastPeakTime.
            if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD_GRAVITY || now - lastPeakTime < PEAK_MIN_GAP_MILLIS) {
                return;
            }
            // Example: peaks at t, t+400 and t+900 ms count 1, 2 and 3, and the third fires a
            // shake; if the third came at t+1500 instead, its 600 ms gap would still count, but a
            // 1100 ms gap would restart the count at 1. The very first peak counts as 1 because
            // lastPeakTime starts at 0.
            peaks = now - lastPeakTime > PEAK_MAX_GAP_MILLIS ? 1 : peaks + 1;
            lastPeakTime = now;
            if (peaks >= SHAKE_PEAKS) {
                // Cleared before onShake, so the next shake needs three new peaks.
                peaks = 0;
                onShake();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public FeedbackManager(Lifecycle lifecycle, AppStateProvider stateProvider, Context appContext, SensorManager sensorManager) {
        this.lifecycle = lifecycle;
        this.stateProvider = stateProvider;
        this.appContext = appContext;
        this.sensorManager = sensorManager;
    }

    /**
     * The email attribute set through identify or setAttribute, to pre-fill the form.
     */
    public String getEmail() {
        // optString with a null fallback returns null, not an empty string, when no email
        // attribute is present.
        return stateProvider.getAttributesAsJson().optString("email", null);
    }

    public int getFeedbackCount() {
        // Counts the feedback stored in the files directory, which includes feedback not yet
        // uploaded.
        return FeedbackReporter.feedbackCount(stateProvider.filesDirPath());
    }

    public FeedbackOptions getFeedbackOptions() {
        return feedbackOptions;
    }

    /**
     * The session options can ask for a tester email; a hidden email field cannot be required.
     */
    public boolean isEmailRequired() {
        Options options = stateProvider.getOptions();
        return options != null && options.isTesterEmailVerifyNeeded() && feedbackOptions.isEmailFieldVisible();
    }

    private void listen(boolean on) {
        // Does nothing when there is no sensor service or the state would not change, so pause and
        // resume calls can repeat.
        if (sensorManager == null || on == listening) {
            return;
        }
        if (on) {
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // listening stays false when there is no accelerometer or registration fails, so the
            // next resume tries again.
            listening = accelerometer != null && sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.unregisterListener(shakeListener);
            listening = false;
        }
    }

    public void onActivityPaused() {
        // Stops the sensor on every pause, whether or not shakes are registered, so nothing is
        // read while no activity is resumed.
        listen(false);
    }

    public void onActivityResumed() {
        if (registered) {
            listen(true);
        }
    }

    private void onShake() {
        Options options = stateProvider.getOptions();
        // Missing options or a cap of 0 or less means no limit. With a cap of 2, for example, the
        // third shake only logs.
        if (options != null && options.getMaxShakesAllowed() > 0 && shakeCount >= options.getMaxShakesAllowed()) {
            Log.d(Config.TAG, "Shake ignored, the feedback form was opened " + shakeCount + " times");
            return;
        }
        // simulateShake comes through here as well, so it counts against the same cap.
        shakeCount++;
        showFeedbackActivity();
    }

    /**
     * Starts listening for shakes.
     */
    public void register() {
        // registered stays true through pauses, so onActivityResumed starts listening again.
        registered = true;
        listen(true);
    }

    /**
     * Writes the feedback to disk first, then uploads every stored feedback; files are deleted once
     * sent. Without a valid session the feedback goes the anonymous way.
     */
    public void sendFeedback(String email, String text, Bitmap screenshot) {
        Map<String, String> data = new HashMap<>();
        // Each optional field is added only when it is present, so the stored map never holds
        // nulls from these sources.
        if (stateProvider.getAppToken() != null) {
            data.put(Strings.TOKEN, stateProvider.getAppToken());
        }
        // A valid session adds its token and the time since session start as a float string of
        // seconds; for example, 90500 ms gives "90.5".
        if (stateProvider.isValidSession()) {
            data.put("sessionToken", stateProvider.session().getToken());
            // Seconds since session start, as for the text-only feedback call.
            data.put("timestamp", String.valueOf((System.currentTimeMillis() - stateProvider.getSessionStartTime()) / 1000f));
        }
        data.put("text", text);
        // An empty email is treated as no email.
        if (email != null && !email.isEmpty()) {
            data.put("email", email);
        }

        byte[] jpeg = null;
        if (screenshot != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 80. Without a screenshot, jpeg stays null and only the text fields
            // are stored.
            screenshot.compress(Bitmap.CompressFormat.JPEG, 80, out);
            jpeg = out.toByteArray();
        }

        // Both calls use the same files directory, so the upload picks up the file just written
        // along with any earlier leftovers.
        FeedbackReporter.writeFeedbackToDisk(data, jpeg, stateProvider.filesDirPath());
        FeedbackReporter.uploadFeedback(stateProvider.filesDirPath(), stateProvider.getAppClient());
    }

    public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        this.feedbackOptions = feedbackOptions;
    }

    /**
     * Opens the form over the current activity with the last captured frame. When video is off
     * there is no such frame, so the screen is captured now if this runs on the main thread.
     */
    public void showFeedbackActivity() {
        Activity activity = lifecycle == null ? null : lifecycle.getCurrentActivity();
        // A shake or request while the form itself is in front does nothing, so forms do not open
        // on top of each other.
        if (activity instanceof FeedbackActivity) {
            return;
        }

        Bitmap screenshot = null;
        try {
            // Any exception from the session or from the capture is caught below and leaves
            // screenshot null, so the form still opens.
            screenshot = stateProvider.session().getCurrentBitmapCopy();
            // A fresh capture needs options and the main looper; on any other thread the form
            // opens without a picture.
            if (screenshot == null && stateProvider.getOptions() != null && Looper.myLooper() == Looper.getMainLooper()) {
                BitmapAndViewNode current = UpdateScreenShotTask.takeScreenshot(stateProvider);
                screenshot = current == null ? null : current.getBitmap();
            }
        } catch (Throwable t) {
            Log.e(Config.TAG, "Could not take a screenshot for the feedback", t);
        }

        // Without a current activity, the application context is used to start the form.
        FeedbackActivity.show(activity != null ? activity : appContext, this, screenshot);
    }

    public void simulateShake() {
        onShake();
    }

    /**
     * Stops listening for shakes.
     */
    public void unregister() {
        registered = false;
        // Clearing registered first means a later resume does not start listening again.
        listen(false);
    }
}
