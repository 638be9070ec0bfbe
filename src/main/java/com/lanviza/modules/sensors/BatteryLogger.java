/*
 * Follows the session lifecycle: onSessionStarted registers a battery receiver when the options
 * allow it, and onStopSession or the next start unregisters it. The receiver queues an event only
 * when the percent or the charging flag differs from the last queued pair.
 */
package com.lanviza.modules.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * While a session with the battery option runs, queues the battery level (percent) and charging
 * state each time one of them changes.
 */
public class BatteryLogger extends LifecycleCallbacks {
    private final AppStateProvider stateProvider;
    private Context context;
    /**
     * -1 means nothing has been queued yet, so the first known reading always differs and is
     * queued.
     */
    private int lastLevel = -1;
    private boolean lastCharging = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Scales the raw level to a percent, e.g. level 45 of scale 50 gives 90. A missing
            // level or a non-positive scale gives -1.
            int percent = scale > 0 && level >= 0 ? level * 100 / scale : -1;
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            EventQueue eventQueue = stateProvider.getEventQueue();
            // The last values are updated only once a queue exists, so a change seen while there
            // is no queue is still queued by a later broadcast.
            if ((percent == lastLevel && charging == lastCharging) || eventQueue == null) {
                return;
            }
            lastLevel = percent;
            lastCharging = charging;

            Map<String, Object> data = new HashMap<String, Object>(2);
            data.put("level", percent);
            data.put("charging", charging ? 1 : 0);
            eventQueue.add(new Event(7, data));
        }
    };

    public BatteryLogger(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    @Override
    public void onSessionStarted(Context context, JSONObject startResponse) {
        // Unregistering first keeps a second session start from registering the receiver twice.
        unregister();
        if (stateProvider.getOptions() == null || !stateProvider.getOptions().isBatteryEnabled()) {
            return;
        }
        // The application context is kept, not the caller's context, so the registration is not
        // tied to an activity.
        this.context = context.getApplicationContext();
        // Reset so the first broadcast of the new session is queued even when the level equals the
        // last session's.
        lastLevel = -1;
        // The battery broadcast is sticky, so the current state arrives at once.
        this.context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onStopSession() {
        unregister();
    }

    private void unregister() {
        if (context != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
            // A null context marks the receiver as unregistered, so later calls skip the
            // unregister step.
            context = null;
        }
    }
}
