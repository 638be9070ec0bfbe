/*
 * Builds a fresh options object in fixed layers, each overriding the one before. First come the
 * server tokens, then the developer's metric tokens in the same format, then the developer's typed
 * overrides. The audio permission check comes last, so nothing can undo it. A bad token is logged
 * and skipped on its own, while a bad developer value stops the developer overrides that follow
 * it.
 */
package com.lanviza.config;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.DeveloperOptions;
import com.lanviza.utils.Strings;

import java.util.Arrays;

/**
 * Turns the server's option tokens into Options. A token is a feature name ("logcat", "video",
 * ...) that turns it on, "-name" turns it off, and "name=value" sets a value (jpegQuality,
 * videoScaling, screenshotInterval and sessionLengthCap in ms, maxShakes). Unknown tokens are
 * ignored. The developer options are applied after the server tokens.
 */
public class OptionsParser {
    private final Context context;
    private final DeveloperOptions developerOptions;

    public OptionsParser(Context context, DeveloperOptions developerOptions) {
        this.context = context;
        this.developerOptions = developerOptions;
    }

    /**
     * The token array must not be null; an empty array leaves every option at the value a new
     * OptionsImpl starts with.
     */
    public Options parseSessionOptions(String[] options) {
        OptionsImpl o = new OptionsImpl();
        for (String token : options) {
            apply(o, token);
        }

        // Entries look like "cpu" or "-gps", as written by enableMetric and disableMetric, so they
        // go through the same apply as server tokens.
        String metrics = developerOptions.get(Strings.METRICS);
        if (metrics != null) {
            for (String token : metrics.split(",")) {
                apply(o, token);
            }
        }

        // A parse error here, such as a quality of "best", skips everything after it in
        // applyDeveloperOptions; overrides already applied stay in place.
        try {
            applyDeveloperOptions(o);
        } catch (RuntimeException e) {
            Log.w(Config.TAG, "Ignoring invalid developer options", e);
        }

        // Audio cannot be recorded without the permission
        if (context != null && context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // This check runs last, so neither a server token nor a developer metric can switch
            // the microphone or audio recording back on without the permission. A null context
            // skips the check.
            o.setMicrophoneEnabled(false);
            o.setRecordAudioEnabled(false);
        }
        return o;
    }

    private void applyDeveloperOptions(OptionsImpl o) {
        String video = developerOptions.get(DeveloperOptions.VIDEO);
        if (video != null) {
            // Any text other than "true" in any letter case turns video off.
            o.setVideoEnabled(Boolean.parseBoolean(video));
        }
        String quality = developerOptions.get(DeveloperOptions.VIDEO_QUALITY);
        if (quality != null) {
            // Example: "medium" gives 80 and "high" gives 100, while "72.5" is parsed as a number
            // and truncated to 72.
            o.setJpegQuality((int) level(quality, 40, 80, 100));
        }
        String size = developerOptions.get(DeveloperOptions.VIDEO_SIZE);
        if (size != null) {
            // Example: "small" gives 0.25 and "large" gives 1; a number such as "0.4" is used as
            // it is.
            o.setVideoScaling(level(size, 0.25f, 0.5f, 1f));
        }
        String maxLength = developerOptions.get(DeveloperOptions.MAX_SESSION_LENGTH);
        if (maxLength != null) {
            float seconds = Float.parseFloat(maxLength);
            // Seconds become milliseconds: "90.0" gives 90000, while 0 or a negative value gives
            // -1.
            o.setSessionLengthCap(seconds > 0 ? (long) (seconds * 1000) : -1);
        }
        String feedbackForm = developerOptions.get(DeveloperOptions.FEEDBACK_FORM);
        if (feedbackForm != null) {
            // The pattern escapes '|' because split takes a regex; "shake|button" turns shake on,
            // and "none" turns it off.
            o.setShakeForFeedbackEnabled(Arrays.asList(feedbackForm.trim().split("\\|")).contains("shake"));
        }
    }

    /**
     * "low", "medium" and "high" (or "small", "medium", "large") pick one of the three values;
     * anything else is read as a number.
     */
    private static float level(String value, float low, float medium, float high) {
        // Words are matched after trimming and lowercasing, so " High " counts. The same helper
        // serves both quality and size, which is why "small" and "large" share slots with "low"
        // and "high".
        switch (value.trim().toLowerCase()) {
            case "low":
            case "small":
                return low;
            case "medium":
                return medium;
            case "high":
            case "large":
                return high;
            default:
                // A value that is neither a known word nor a number throws NumberFormatException,
                // which the caller catches.
                return Float.parseFloat(value);
        }
    }

    private static void apply(OptionsImpl o, String token) {
        token = token.trim();
        // A leading '-' means off and is stripped; for example "-video" gives the name "video"
        // with on false.
        boolean on = !token.startsWith("-");
        String name = on ? token : token.substring(1);
        String value = null;
        int eq = name.indexOf('=');
        // Value tokens ignore the sign: "jpegQuality=70" and "-jpegQuality=70" both set 70.
        if (eq >= 0) {
            value = name.substring(eq + 1);
            name = name.substring(0, eq);
        }

        try {
            // Names are case-sensitive, and an empty token falls through to default, so misspelled
            // or unknown names are skipped without a log.
            switch (name) {
                case "logcat": o.setLogcatEnabled(on); break;
                case "memory": o.setMemoryEnabled(on); break;
                case "video": o.setVideoEnabled(on); break;
                case "videoOnlyWifi": o.setVideoOnlyWifiEnabled(on); break;
                case "dataOnlyWifi": o.setDataOnlyWifiEnabled(on); break;
                case "cpu": o.setCpuEnabled(on); break;
                case "phoneSignal": o.setPhoneSignalEnabled(on); break;
                case "gps": o.setGpsEnabled(on); break;
                case "wifi": o.setWifiEnabled(on); break;
                case "microphone": o.setMicrophoneEnabled(on); break;
                case "recordAudio": o.setRecordAudioEnabled(on); break;
                case "battery": o.setBatteryEnabled(on); break;
                case "network": o.setNetworkEnabled(on); break;
                case "shake": o.setShakeForFeedbackEnabled(on); break;
                case "frontCameraVideo": o.setFrontCameraVideoEnabled(on); break;
                case "hideUserInput": o.setHideUserInputEnabled(on); break;
                case "invalidateOnScreenshot": o.setInvalidateOnScreenshotEnabled(on); break;
                case "invalidateNativescript": o.setInvalidateNativescriptEnabled(on); break;
                case "invalidateAppBar": o.setInvalidateAppBarEnabled(on); break;
                case "recordOnBackground": o.setRecordOnBackgroundEnabled(on); break;
                case "anonymous": o.setAnonymousEnabled(on); break;
                case "testerEmailVerify": o.setTesterEmailVerifyNeeded(on); break;
                case "anr": o.setAnrEnabled(on); break;
                case "userInteractions": o.setUserInteractionsEnabled(on); break;
                case "recordViewTree": o.setRecordViewTree(on); break;
                case "recordTextOnScreen": o.setRecordTextOnScreen(on); break;
                case "feedbackFooterDisabled": o.setFeedbackFooterDisabled(on); break;
                // A value name given without '=', such as "jpegQuality", leaves value null; the
                // parse then throws, and the token is only logged.
                case "jpegQuality": o.setJpegQuality(Integer.parseInt(value)); break;
                case "videoScaling": o.setVideoScaling(Float.parseFloat(value)); break;
                case "screenshotInterval": o.setScreenshotInterval(Long.parseLong(value)); break;
                case "sessionLengthCap": o.setSessionLengthCap(Long.parseLong(value)); break;
                case "maxShakes": o.setMaxShakesAllowed(Integer.parseInt(value)); break;
                default: break;
            }
        } catch (RuntimeException e) {
            Log.w(Config.TAG, "Ignoring option " + token);
        }
    }
}
