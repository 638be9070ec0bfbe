/*
 * Stores developer overrides as strings in one map, written by the enable and disable helpers or
 * by setOptions and read back by OptionsParser through get. Values keep the text form the parser
 * expects: booleans are "true" or "false", lengths are float seconds, and metrics are one
 * comma-joined list. Every read and write of the map holds this object's lock, so the helpers may
 * be called from any thread.
 */
package com.lanviza;

import android.text.TextUtils;

import com.lanviza.utils.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * String key/value overrides set by the developer. OptionsParser applies them on top of the
 * server options; the same keys can be passed to begin() as a map.
 */
public class DeveloperOptions {
    public static final String CRASH_REPORTER = "enableCrashReporter";
    public static final String FEEDBACK_FORM = "enableFeedbackForm";
    public static final String VIDEO = "video";
    public static final String VIDEO_QUALITY = "videoQuality";
    public static final String VIDEO_SIZE = "videoSize";
    /**
     * In seconds; 0 or less means no cap.
     */
    public static final String MAX_SESSION_LENGTH = "maxSessionLength";

    /**
     * Null values can be stored, for example by enableVideo with a null quality; get then returns
     * null just as for a missing key, so the parser leaves that option alone.
     */
    private final Map<String, String> options = new HashMap<>();

    /**
     * Merges into the existing map: keys in the argument replace earlier values, other keys stay,
     * and a null map is ignored.
     */
    public synchronized void setOptions(Map<String, String> options) {
        if (options != null) {
            this.options.putAll(options);
        }
    }

    public synchronized String get(String key) {
        return options.get(key);
    }

    public synchronized String get(String key, String defaultValue) {
        String value = options.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Any value other than "true" in any letter case, such as "yes" or "1", reads as false; only a
     * missing key yields the default.
     */
    public boolean isTrue(String key, boolean defaultValue) {
        String value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private synchronized void put(String key, String value) {
        options.put(key, value);
    }

    public void enableCrashHandler() {
        put(CRASH_REPORTER, "true");
    }

    public void disableCrashHandler() {
        put(CRASH_REPORTER, "false");
    }

    /**
     * A '|'-separated list of ways to open the form, e.g. "shake".
     */
    public void enableFeedbackForm(String formOption) {
        put(FEEDBACK_FORM, formOption);
    }

    /**
     * Stores a value without "shake"; removing the key would fall back to the server option.
     */
    public void disableFeedbackForm() {
        put(FEEDBACK_FORM, "none");
    }

    /**
     * The metrics list holds "name" for an enabled and "-name" for a disabled metric; it is sent
     * with startSession and applied like the server options.
     */
    public void enableMetric(String metric) {
        setMetric(metric, metric);
    }

    public void disableMetric(String metric) {
        setMetric(metric, "-" + metric);
    }

    /**
     * Rewrites the list so each metric appears once with its latest state. Example: with
     * "cpu,-gps" stored, enableMetric("gps") removes "-gps" and appends "gps", giving "cpu,gps".
     */
    private synchronized void setMetric(String metric, String entry) {
        String current = options.get(Strings.METRICS);
        List<String> metrics = new ArrayList<>();
        if (!TextUtils.isEmpty(current)) {
            metrics.addAll(Arrays.asList(current.split(",")));
        }
        metrics.remove(metric);
        metrics.remove("-" + metric);
        metrics.add(entry);
        options.put(Strings.METRICS, TextUtils.join(",", metrics));
    }

    /**
     * Forces video on. The quality ("low", "medium", "high" or a JPEG quality) and size ("small",
     * "medium", "large" or a scaling factor) may be null; a max length above 0 caps the session,
     * in seconds.
     */
    public synchronized void enableVideo(String quality, String size, float maxLength) {
        options.put(VIDEO, "true");
        options.put(VIDEO_QUALITY, quality);
        options.put(VIDEO_SIZE, size);
        if (maxLength > 0) {
            // String.valueOf(90f) gives "90.0", which OptionsParser reads back with
            // Float.parseFloat and turns into 90000 ms.
            options.put(MAX_SESSION_LENGTH, String.valueOf(maxLength));
        }
    }

    public void disableVideo() {
        put(VIDEO, "false");
    }

    /**
     * Unlike enableVideo, a value of 0 or less is stored too; the parser turns it into -1,
     * replacing any server cap.
     */
    public void setMaxSessionLength(float maxSessionLength) {
        put(MAX_SESSION_LENGTH, String.valueOf(maxSessionLength));
    }
}
