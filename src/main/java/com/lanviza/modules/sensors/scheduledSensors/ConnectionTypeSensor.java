/*
 * Polls ConnectivityManager for the active network and keeps the last type/subtype key, queueing
 * an event only when that key changes. The first successful collect always queues, because the
 * last key starts as null.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Queues the active network type ("wifi", "mobile", another type name, or "none") and its
 * subtype, e.g. "LTE", whenever they change.
 */
public class ConnectionTypeSensor extends BaseSensor {
    private final ConnectivityManager connectivityManager;
    private String lastConnection = null;

    public ConnectionTypeSensor(final EventQueue eventQueue, final ConnectivityManager connectivityManager) {
        super(eventQueue);
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void collect() {
        if (connectivityManager == null) {
            return;
        }
        try {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // These defaults describe the disconnected case and are kept when there is no active
            // network or it is not connected.
            String type = "none";
            String subtype = "";
            if (info != null && info.isConnected()) {
                type = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi"
                        : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile"
                        : String.valueOf(info.getTypeName()).toLowerCase(Locale.ENGLISH);
                subtype = info.getSubtypeName() == null ? "" : info.getSubtypeName();
            }

            // Type and subtype are compared as one key, so e.g. "mobile/LTE" changing to
            // "mobile/HSPA" queues a new event.
            String connection = type + "/" + subtype;
            if (!connection.equals(lastConnection)) {
                lastConnection = connection;
                Map<String, Object> data = new HashMap<String, Object>(2);
                data.put("type", type);
                data.put("subtype", subtype);
                getEventQueue().add(new Event(10, data));
            }
        } catch (Throwable ignored) {
            // no ACCESS_NETWORK_STATE permission
        }
    }
}
