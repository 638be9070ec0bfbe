/*
 * Tells whether the device has mobile or Wi-Fi connectivity, using a ConnectivityManager that init
 * must supply first. Each answer is cached in static fields, so the system is asked at most once
 * per second for each network type, and a failure during a check makes that call report false.
 */
package com.lanviza.library.net;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {
    private static final long WIFI_CHECK_INTERVAL = 1000;

    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;
    private static boolean hasWifi;
    private static boolean hasMobileNetwork;
    private static long lastWifiCheck;
    private static long lastNetworkCheck;

    public static WifiManager getWifiManager () {
        return wifiManager;
    }

    public static boolean hasInternetConnection() {
        // Short-circuits: when mobile is connected, the Wi-Fi cache is neither checked nor
        // refreshed.
        return hasMobileNetwork() || hasWifi();
    }

    public static boolean hasMobileNetwork() {
        boolean hasNetwork = false;

        try {
            long currentTime = System.currentTimeMillis();

            // The timestamp is updated before the query, so a query that throws is not retried
            // until the interval passes, and calls in between return the old cached flag.
            if (currentTime - lastNetworkCheck >= WIFI_CHECK_INTERVAL) {
                lastNetworkCheck = currentTime;

                NetworkInfo network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                hasMobileNetwork = network != null && network.isConnected();
            }

            hasNetwork = hasMobileNetwork;
        } catch (Throwable t) {
            // something went wrong
        }

        return hasNetwork;
    }

    public static boolean hasWifi() {
        boolean hasWifi = false;

        try {
            long currentTime = System.currentTimeMillis();

            if (currentTime - lastWifiCheck >= WIFI_CHECK_INTERVAL) {
                lastWifiCheck = currentTime;

                NetworkInfo network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkStatus.hasWifi = network != null && network.isConnected();
            }

            hasWifi = NetworkStatus.hasWifi;
        } catch (Throwable t) {
            // something went wrong
        }

        return hasWifi;
    }

    public static void init(ConnectivityManager cm, WifiManager wm) {
        NetworkStatus.connectivityManager = cm;
        NetworkStatus.wifiManager = wm;
    }
}
