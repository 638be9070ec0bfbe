/*
 * Remembers across process restarts whether the previous session ended in a crash, using shared
 * preferences as the store. onCrash writes a true flag and the crash time. The next
 * didLastSessionCrash call, which onStartNewSession makes at session start, reads the flag, caches
 * it and removes it from storage. reset and onStopSession make the cache report false without
 * touching storage.
 */
package com.lanviza.modules.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.modules.capture.BitmapAndViewNode;

public class LastCrashReporter extends LifecycleCallbacks {
    private static final String DID_LAST_SESSION_CRASH_KEY = "lanviza.didLastSessionCrash";
    private static final String LAST_SESSION_CRASH_TIME_KEY = "lanviza.lastSessionCrashedTime";

    /**
     * Null means "not loaded yet", so the next didLastSessionCrash reads and consumes the stored
     * flag.
     */
    private Boolean lastSessionCrashed = null;

    private SharedPreferences fromContext(Context context) {
        return context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
    }

    public boolean didLastSessionCrash(Context context) {
        if (context == null) {
            Log.d(Config.TAG, "didLastSessionCrash: Context cannot be null");
            return false;
        }

        if (lastSessionCrashed == null) {
            SharedPreferences preferences = fromContext(context);
            lastSessionCrashed = preferences.getBoolean(DID_LAST_SESSION_CRASH_KEY, false);
            // Removing the key makes each crash a one-time report: after a later restart with no
            // new crash, the default false is read.
            preferences.edit().remove(DID_LAST_SESSION_CRASH_KEY).apply();
        }

        // noinspection all
        return lastSessionCrashed;
    }

    public long lastSessionCrashedTime(Context context) {
        if (context == null) {
            Log.d(Config.TAG, "lastSessionCrashedTime: Context cannot be null");
            return -1;
        }

        // The crash time is never removed, so this keeps the last crash's millisecond timestamp,
        // or -1 if none was ever stored.
        return fromContext(context).getLong(LAST_SESSION_CRASH_TIME_KEY, -1);
    }

    @Override
    public void onCrash(Context context, BitmapAndViewNode bitmapAndViewNode) {
        if (context == null) {
            Log.d(Config.TAG, "onCrash: Context cannot be null");
            return;
        }

        lastSessionCrashed = null;
        // Uses commit, which blocks until the values are stored, while the flag removal above uses
        // apply.
        fromContext(context)
                .edit()
                .putBoolean(DID_LAST_SESSION_CRASH_KEY, true)
                .putLong(LAST_SESSION_CRASH_TIME_KEY, System.currentTimeMillis())
                .commit();
    }

    @Override
    public void onStartNewSession(Context context) {
        didLastSessionCrash(context);
    }

    @Override
    public void onStopSession() {
        reset();
    }

    public void reset() {
        // After this, didLastSessionCrash returns false without reading or clearing storage until
        // onCrash sets the cache back to null.
        lastSessionCrashed = false;
    }
}
