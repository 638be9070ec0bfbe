/*
 * Getters only. They cover app identity (bundle name, identifier, versions, platform), server
 * access (endpoint, token, REST clients), and the current session with its tester, user and URL.
 * They also give capture inputs such as hidden views, the event queue, device data and the parsed
 * options. Nothing here changes state, so a module can read it without depending on the
 * implementation.
 */
package com.lanviza.appState;

import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.engine.SessionAsset;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;

import org.json.JSONObject;

/**
 * Read-only view of the SDK state that LanviZaImpl hands to its modules.
 */
public interface AppStateProvider {
    String filesDirPath();

    RestClient getAppClient();

    String getAppServerEndpoint();

    String getAppToken();

    JSONObject getAttributesAsJson();

    String getBundleDisplayName();

    String getBundleIdentifier();

    String getBundleShortVersion();

    String getBundleVersion();

    String getCurrentActivityName();

    JSONObject getDeviceData();

    EventQueue getEventQueue();

    HiddenViews getHiddenViews();

    Options getOptions();

    String getPlatform();

    RestClientFactory getRestClientFactory();

    /**
     * Epoch milliseconds of the current session's start.
     */
    long getSessionStartTime();

    String getSessionUrl();

    String getTesterId();

    String getUser();

    boolean hasAppCrashed();

    boolean isValidSession();

    Session session();

    SessionAsset sessionAsset();
}
