/*
 * Callbacks the SDK fires to the host when a session starts, fails, stops or hits its length cap.
 * It also reports each step of an auto-update offer: none available, available, download started,
 * completed or failed, and dismissed.
 */
package com.lanviza;

/**
 * Session and auto-update notifications for the host app.
 */
public interface SessionStateListener {
    void onSessionStarted(String sessionUrl);

    void onSessionFailed();

    void onSessionStopped();

    /**
     * The session was stopped by its length cap, given in seconds.
     */
    void onSessionLengthReached(long seconds);

    void onNoAutoUpdateAvailable();

    void onAutoUpdateAvailable(String upgradeUrl);

    void onAutoUpdateDownloadStarted();

    void onAutoUpdateDownloadCompleted();

    void onAutoUpdateDownloadFailed();

    void onAutoUpdateDismissed();
}
