/*
 * Polls WifiManager for the current connection and queues an event when the signal level or the
 * link speed differs from the last queued pair. Both start at -1, so the first connected reading
 * is always queued.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.events.Event;
import com.lanviza.queue.EventQueue;

import java.util.HashMap;
import java.util.Map;

/**
 * Queues the Wi-Fi RSSI, signal level (0-4) and link speed (Mbps) whenever the level or the link
 * speed changes; the raw RSSI moves too often to compare on. Nothing is queued while not
 * connected.
 */
public class WifiSensor extends BaseSensor {
    private final WifiManager wifiManager;
    private int lastLevel = -1;
    private int lastLinkSpeed = -1;

    public WifiSensor(final EventQueue eventQueue, final WifiManager wifiManager) {
        super(eventQueue);
        this.wifiManager = wifiManager;
    }

    @Override
    public void collect() {
        if (wifiManager == null) {
            return;
        }
        try {
            WifiInfo info = wifiManager.getConnectionInfo();
            // A network id of -1 means no network is connected; the last values are kept, not
            // reset.
            if (info == null || info.getNetworkId() == -1) {
                return;
            }
            int rssi = info.getRssi();
            // Maps the RSSI into five buckets, 0 to 4, so small dBm swings inside one bucket are
            // ignored.
            int level = WifiManager.calculateSignalLevel(rssi, 5);
            int linkSpeed = info.getLinkSpeed();
            if (level != lastLevel || linkSpeed != lastLinkSpeed) {
                lastLevel = level;
                lastLinkSpeed = linkSpeed;
                Map<String, Object> data = new HashMap<String, Object>(3);
                data.put("rssi", rssi);
                data.put("level", level);
                data.put("linkSpeed", linkSpeed);
                getEventQueue().add(new Event(5, data));
            }
        } catch (Throwable ignored) {
        }
    }
}
