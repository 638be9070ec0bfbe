/*
 * Records an app session for a remote service. begin stores the token, picks the server endpoint
 * (a saved redirect may replace the default), registers activity lifecycle callbacks and calls
 * startNewSession, which applies cached options, prepares crash capture and posts a startSession
 * request. A successful reply reaches onSessionStarted: it initialises the Session, applies the
 * server's options, starts the EventQueue and runs installHooks, which puts sensors, log reading,
 * touch capture, keep-alives and screenshots on the session's recorder timer. The stateProvider
 * object lets the modules built here read this instance's current fields, and the EventBus passes
 * session start, stop, crash and attachment notices to registered modules. Moving to the
 * background pauses capture and arms a timer that calls stopSession, which cancels the recorder
 * timer, quits the queue and installs a fresh Session; isStartSessionFinished stops a second start
 * request from being sent while one is in flight.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.lanviza.Config;
import com.lanviza.DeveloperOptions;
import com.lanviza.DistributionStatusListener;
import com.lanviza.FeedbackOptions;
import com.lanviza.SessionStateListener;
import com.lanviza.LanviZa;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.Lifecycle;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;
import com.lanviza.crashhandler.CrashDelegate;
import com.lanviza.crashhandler.CrashHelper;
import com.lanviza.crashhandler.CrashReporter;
import com.lanviza.engine.feedback.FeedbackManager;
import com.lanviza.events.AutoUpgradeIgnoredEvent;
import com.lanviza.events.EncryptedLogEvent;
import com.lanviza.events.Event;
import com.lanviza.events.LogEvent;
import com.lanviza.events.MetaEvent;
import com.lanviza.events.SessionCappedEvent;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.audio.AudioReporter;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.modules.buildInfoReporter.BuildInfoReporter;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.modules.capture.UpdateScreenShotTask;
import com.lanviza.modules.crash.LastCrashReporter;
import com.lanviza.modules.crash.LastScreenshotReporter;
import com.lanviza.modules.distribution.DistributionModule;
import com.lanviza.modules.feedback.FeedbackReporter;
import com.lanviza.modules.fileManager.FileManager;
import com.lanviza.modules.logThrowable.LogThrowable;
import com.lanviza.modules.logs.LogFileReader;
import com.lanviza.modules.logs.LogListener;
import com.lanviza.modules.logs.LogReader;
import com.lanviza.modules.logs.LogcatReader;
import com.lanviza.modules.logs.RedundantLogsFilter;
import com.lanviza.modules.sensors.BatteryLogger;
import com.lanviza.modules.sensors.FrameworkSensor;
import com.lanviza.modules.sensors.SensorsCollectorTask;
import com.lanviza.modules.sensors.scheduledSensors.AnrSensor;
import com.lanviza.modules.sensors.scheduledSensors.ConnectionTypeSensor;
import com.lanviza.modules.sensors.scheduledSensors.CpuPerformanceSensor;
import com.lanviza.modules.sensors.scheduledSensors.DiskInfoSensor;
import com.lanviza.modules.sensors.scheduledSensors.GpsLocationSensor;
import com.lanviza.modules.sensors.scheduledSensors.MemoryUsageSensor;
import com.lanviza.modules.sensors.scheduledSensors.NetworkThroughputSensor;
import com.lanviza.modules.sensors.scheduledSensors.PhoneStateSensor;
import com.lanviza.modules.sensors.scheduledSensors.WifiSensor;
import com.lanviza.modules.sessionAttributes.SessionAttributes;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.AesEncipher;
import com.lanviza.utils.Device;
import com.lanviza.utils.Encipher;
import com.lanviza.utils.EventBus;
import com.lanviza.utils.NullEncipher;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.ProcessUtils;
import com.lanviza.utils.RandomUtils;
import com.lanviza.utils.RsaEncipher;
import com.lanviza.utils.StackTraceUtils;
import com.lanviza.utils.Strings;
import com.lanviza.utils.TouchHelper;
import com.lanviza.utils.WindowManagerHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to CrashHelper.install as the crash delegate, so an uncaught throwable reaches didCrash,
 * which uploads a crash report and dispatches the crash on the EventBus.
 */
public class LanviZaImpl implements CrashDelegate {
    public static final String TAG_DISCARD_TEST = "TS_DISCARD_TEST";

    // @formatter:off
    private static final String LANVIZA_BASE_URL = "https://api.lanviza.com/services/";
    /**
     * Log tag that onNewLog treats as a command rather than a log line: when the text parses as an
     * integer, that view id is hidden and the line is not recorded.
     */
    private static final String TAG_LANVIZA_SECURE_VIEWID = "lanviza-secure-viewid";
    /**
     * Reads a redirect expiry as a day in yyyy-MM-dd. The parsed Date is midnight at the start of
     * that day in the default time zone, and getServerEndpoint treats the redirect as expired once
     * that moment has passed.
     */
    private static final SimpleDateFormat LANVIZA_DATE_ONLY_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private AudioReporter audioReporter;
    /**
     * Set by begin or installCrashHandler. handleResume will not start a session while it is null,
     * and installCrashHandler rejects a different token once one is set.
     */
    private String appToken;
    private Context appContext;
    /**
     * getBasicParams reads its packageManager, so it must exist before any request parameters are
     * built. startNewSession and getDistributionStatus rebuild it, and installCrashHandler creates
     * it only when it is missing.
     */
    private ServicesManagerHolder servicesManagerHolder;

    /**
     * Handles the new-version dialog and download. Its listener, built in the constructor,
     * forwards progress to the session state listeners.
     */
    private AutoUpdateObject autoUpdate;

    private CrashReporter crashReporter;

    private Device device;

    /**
     * Either a LogFileReader or a LogcatReader, chosen in installHooks. onLogFailure can swap a
     * file reader for a logcat reader, and stopSession quits it and sets it to null.
     */
    LogReader logReader;
    /**
     * Created once in the constructor and reused for every session. stopSession quits it,
     * startNewSession unmutes it, and onSessionStarted gives it the new session and REST client
     * and then starts it.
     */
    EventQueue eventQueue;

    /**
     * Values from begin's options map and from the enable/disable setters. They go to
     * OptionsParser together with the server's option list, and the keys enableCrashReporter,
     * enableFeedbackForm and metrics are also read here directly.
     */
    private DeveloperOptions developerOptions;

    /**
     * A new Timer is made on every move to the background, because a cancelled java.util.Timer
     * rejects new tasks; cancelBackgroundTimer cancels it and sets it to null.
     */
    private Timer backgroundTimer;
    private TimerTask stopBackgroundSessionTask;
    /**
     * installHooks recreates it when video is enabled; mute/unmute pause it, and stopSession quits
     * it and sets it to null.
     */
    private UpdateScreenShotTask screenShotTask;
    /**
     * Created fresh by startNewSession before installHooks adds sensors to it. muteSensors and
     * unmuteSensors call it without a null check, so it must exist before they run.
     */
    private SensorsCollectorTask sensorsCollectorTask;
    /**
     * Created in startNewSession but not added to the collector task; onLocationChange alone feeds
     * it and makes it collect.
     */
    private GpsLocationSensor gpsLocationSensor;
    /**
     * Kept so that screenshot uploads can be counted as overhead traffic. It stays null unless the
     * network option was enabled when hooks were installed.
     */
    private NetworkThroughputSensor networkThroughputSensor;

    /**
     * Options from the caller; installFeedbackManager builds a default set when this is null.
     */
    private FeedbackOptions feedbackOptions;

    FeedbackManager feedbackManager;

    /**
     * Told about session start, stop, failure, length cap and auto-update progress, in the order
     * they were added. addSessionStateListener skips a listener that is already present.
     */
    private List<SessionStateListener> sessionStateListeners;

    /**
     * A new Session has no token, so isValidSession stays false until onSessionStarted calls init.
     * The field also serves as a lock in installHooks, stopSession and onLogFailure, and
     * stopSession replaces it while holding the lock of the old instance.
     */
    private Session session;

    /**
     * Base URL for REST calls made by this class. begin may replace it with a saved redirect, and
     * setAppServerEndpoint normalises it through fixAppServerEndpoint.
     */
    String appServerEndpoint;
    private RestClientFactory restClientFactory;
    /**
     * Rebuilt whenever the endpoint changes, and by setAppClientFactory. It carries the
     * startSession, crash, feedback and user-feedback calls; events go through the session's own
     * client.
     */
    RestClient appClient;
    /**
     * Web URL of the last stopped session. handleResume passes it to startNewSession, which queues
     * it in meta event 18 so the two sessions are linked.
     */
    private String previousSessionUrl;

    /**
     * Wall-clock ms when the current start request was built, and zero before any start. Event and
     * log times are measured from it, and isValidSession adds the length cap to it.
     */
    private long startTime = 0;
    /**
     * Parsed session options. They stay null until the first setOptions call in startNewSession,
     * which is why several paths check for null.
     */
    private Options options;

    /**
     * Last reported screen; setScreenName queues event 18 only when the name differs from this.
     */
    private String currentScreenName = null;

    private Lifecycle lifecycle;

    /**
     * Two separate pause flags: this one is set by the background callback, the next by
     * pauseFromDeveloper. handleResume does nothing while either flag is set, so capture restarts
     * only after both are cleared.
     */
    private boolean sessionPausedTF = false;
    private boolean sessionPausedDeveloper = false;

    /**
     * Set false when a startSession request is sent and set true again by the response handler's
     * onFinish. Start calls made in between are logged and dropped.
     */
    boolean isStartSessionFinished = true;

    /**
     * Starts as the no-op muter. InstallTouchHelperTask replaces it with the muter returned for a
     * window it has just wrapped.
     */
    private TouchHelper.TouchHelperMuter touchMuter;

    // Optional LogEvent filter set via public API. Used for excluding log messages partially or completely.
    private LanviZa.LogEventFilter logEventFilter;
    /**
     * One listener shared by every log reader, so its timestamp de-duplication and redundancy
     * filter carry over when onLogFailure replaces the reader.
     */
    final LogListener logListener;

    /**
     * While this is null, logs are queued as plain text. setPublicKey sets it once, to an AES
     * encipher or to NullEncipher if the key can't be used. When it is non-null, startNewSession
     * also sends the encrypted flag.
     */
    private Encipher encipher;
    /**
     * Queues the RSA-wrapped AES key and IV as an event. startNewSession runs it again so that a
     * new session object gets its own key event.
     */
    private Runnable sendEncryptionKeys;

    // Hidden views
    private HiddenViews hiddenViews;

    /**
     * Used as a millisecond delay by Timer.schedule: 180 * 1000 = 180,000 ms, three minutes. The
     * start-session response may overwrite it with the server's backgroundTimeUntilStopSession
     * value.
     */
    public int BACKGROUND_TIME_UNTIL_STOP_SESSION = 180 * 1000;

    /**
     * Given the event queue on every startNewSession; trackMethod forwards to it.
     */
    private final Analytics analytics;
    /**
     * Holds the user id, identity and attributes sent with crashes and start requests; it is also
     * registered on the EventBus.
     */
    final SessionAttributes sessionAttributes;

    private final LastCrashReporter lastSessionCrashed;
    /**
     * Forwards lifecycle, session, crash, attachment and throwable notices to the modules
     * registered in the constructor.
     */
    EventBus eventBus;

    /**
     * Callbacks that the Lifecycle object, registered in begin, calls as activities start, stop
     * and change.
     */
    LifecycleCallbacks lifecycleCallback = new LifecycleCallbacks() {

        @Override
        public void appMovedToBackground() {
            // Meta event 4 marks the move to the background, and the flush sends what is queued
            // before capture pauses.
            eventQueue.addMetaEvent(4);
            eventQueue.flush();
            pauseTF();
            log("backgroundTimer started " + BACKGROUND_TIME_UNTIL_STOP_SESSION + " (ms)");
            backgroundTimer = new Timer("lanviza-background-timer");
            stopBackgroundSessionTask = new TimerTask() {
                @Override
                public void run() {
                    // Meta event 17 records an end caused by background time, and only when the
                    // session is still valid at that moment.
                    if (stateProvider.isValidSession()) {
                        eventQueue.addMetaEvent(17);
                    }
                    // stopSession's cancelBackgroundTimer already sets backgroundTimer to null, so
                    // the check below is needed to avoid a null dereference.
                    LanviZaImpl.this.stopSession();
                    if (backgroundTimer != null) {
                        backgroundTimer.cancel();
                    }
                }
            };
            // The delay is read when the task is scheduled, so a new server value takes effect
            // from the next move to the background.
            backgroundTimer.schedule(stopBackgroundSessionTask, BACKGROUND_TIME_UNTIL_STOP_SESSION);
        }

        @Override
        public void appMovedToForeground(Context activity) {
            // Cancelling first keeps the pending stop from firing after the app returns. resumeTF
            // then clears the background pause and may start a new session if the old one has
            // already ended.
            cancelBackgroundTimer();
            resumeTF();
            if (eventQueue != null) {
                eventQueue.addMetaEvent(5);
            }
        }

        @Override
        public void onActivityChanged(String activityName) {
            // Each activity change becomes a screen-name event, but setScreenName skips repeats.
            LanviZaImpl.this.setScreenName(activityName);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            eventBus.dispatchOnActivityPaused(activity);
            if (feedbackManager != null) {
                feedbackManager.onActivityPaused();
            }

            // Dismissing here and showing again on resume keeps the update dialog attached to
            // whichever activity is in front.
            if (autoUpdate.isDialogShouldBeVisible()) {
                autoUpdate.dismissNewVersionDialog();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            eventBus.dispatchOnActivityResumed(activity);
            if (feedbackManager != null) {
                feedbackManager.onActivityResumed();
            }

            // re-show dialog if it was visible before activity lost focus
            if (autoUpdate.isDialogShouldBeVisible()) {
                log("Recreating NewVersionDialog onActivityResumed");
                // Passes the background state so the dialog logic knows whether the app is in
                // front.
                autoUpdate.showNewVersionDialog(activity, lifecycle.isAppInBackground());
            }
        }
    };

    /**
     * Compares only the simple class name, so a class with that name in any package matches.
     * handleResume uses this check to avoid starting a session while the update screen is showing.
     */
    private boolean isAutoUpdateActivity(Activity activity) {
        return activity != null && activity.getClass().getSimpleName().contentEquals("AutoUpdateActivity");
    }

    // share state through the app
    final AppStateProvider stateProvider = new AppStateProvider() {
        @Override
        public String filesDirPath() {
            // getFilesDir may return null; callers then get a null path.
            File filesDir = appContext.getFilesDir();
            return filesDir == null ? null : filesDir.getAbsolutePath();
        }

        @Override
        public RestClient getAppClient() {
            return appClient;
        }

        @Override
        public String getAppServerEndpoint() {
            return appServerEndpoint;
        }

        @Override
        public String getAppToken() {
            return appToken;
        }

        @Override
        public JSONObject getAttributesAsJson() {
            return sessionAttributes.getAttributesAsJson();
        }

        @Override
        public String getBundleDisplayName() {
            // Looks up the app label through the services holder, so servicesManagerHolder must
            // already be set.
            String packageName = PackageUtils.getPackageName(appContext);
            return PackageUtils.getAppName(servicesManagerHolder.packageManager, packageName);
        }

        @Override
        public String getBundleIdentifier() {
            return PackageUtils.getPackageName(appContext);
        }

        @Override
        public String getBundleShortVersion() {
            return PackageUtils.getVersionName(appContext);
        }

        @Override
        public String getBundleVersion() {
            return String.valueOf(PackageUtils.getVersionCode(appContext));
        }

        @Override
        public String getCurrentActivityName() {
            return currentScreenName;
        }

        @Override
        public JSONObject getDeviceData() {
            return device.getDeviceData(appContext);
        }

        @Override
        public EventQueue getEventQueue() {
            return LanviZaImpl.this.eventQueue;
        }

        @Override
        public HiddenViews getHiddenViews() {
            return LanviZaImpl.this.hiddenViews;
        }

        @Override
        public Options getOptions() {
            return options;
        }

        @Override
        public String getPlatform() {
            // Constant platform code, sent as the platform parameter in every request.
            return "0";
        }

        @Override
        public RestClientFactory getRestClientFactory() {
            return LanviZaImpl.this.restClientFactory;
        }

        @Override
        public long getSessionStartTime() {
            return startTime;
        }

        @Override
        public String getSessionUrl() {
            return session().getWebUrl();
        }

        @Override
        public String getTesterId() {

            // Comes from SessionAsset once a start response has arrived, and otherwise from the
            // testerId preference. Zero or below is sent as null.
            int testerId = pullTesterId(appContext);
            return testerId > 0 ? String.valueOf(testerId) : null;

        }

        @Override
        public String getUser() {
            return sessionAttributes.getUserId();
        }

        @Override
        public boolean hasAppCrashed() {
            return CrashHelper.hasAppCrashed();
        }

        @Override
        public boolean isValidSession() {

            // A missing token means the server has not started a session yet or the session was
            // stopped.
            if (session().getToken() == null) {
                return false;
            }

            // A cap of -1 means the session length is unlimited.
            if (options.getSessionLengthCap() == -1) {
                return true;
            }

            // Cap in ms. Example: a startTime of 1,000,000 and a cap of 600,000 keep the session
            // valid up to 1,600,000 ms.
            long now = System.currentTimeMillis();
            return now <= (startTime + options.getSessionLengthCap());
        }

        @Override
        public Session session() {
            return session;
        }

        @Override
        public SessionAsset sessionAsset() {
            return sessionAsset;
        }
    };

    FileManager fileManager = null;
    /**
     * Built from the start-session response and null until the first response arrives.
     * pullOptionsStringFromSharedPreferences and pullTesterId prefer it over stored preferences.
     */
    SessionAsset sessionAsset;

    // handle the result of the 'startSession' REST call
    private AsyncHttpResponseHandler startSessionResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(Throwable throwable, String content) {
            // A connection failure leaves the queue in offline mode; meta event 1 records the
            // failure, and the bus tells its modules.
            log("Could not connect to server endpoint " + appServerEndpoint + ", setting event queue to offline mode");
            eventQueue.addMetaEvent(1);
            eventQueue.setOfflineMode();
            eventBus.dispatchOnStartSessionFailure();
        }

        @Override
        public void onFinish() {
            // Runs after success or failure and reopens the gate for the next start call.
            isStartSessionFinished = true;
        }

        @Override
        public void onSuccess(String response) {
            onSessionStarted(response);
        }
    };


    /**
     * The frameworks it reports go into the basic parameters of every request as a comma-joined
     * list.
     */
    private final FrameworkSensor frameworks;

    // @formatter:on


    public LanviZaImpl() {

        // Default endpoint; begin may switch to a saved redirect.
        appServerEndpoint = LANVIZA_BASE_URL;

        // Turns auto-update progress into listener calls, and after a declined or failed upgrade
        // starts a session without it.
        this.autoUpdate = new AutoUpdateObject(new AutoUpdateObject.AutoUpdateListener() {
            @Override
            public void onCompleted() {
                for (SessionStateListener listener : sessionStateListeners) {
                    listener.onAutoUpdateDownloadCompleted();
                }
            }

            @Override
            public void onDownloadStarted() {
                for (SessionStateListener listener : sessionStateListeners) {
                    listener.onAutoUpdateDownloadStarted();
                }
            }

            @Override
            public void onError(int errorCode) {
                // The user's no or cancel counts as a dismissed upgrade; no activity, an internal
                // error, refused permissions or a missing AutoUpdateActivity count as a failed
                // download. Any other code notifies no listener but still falls through to the
                // restart below.
                if (errorCode == AutoUpdateObject.NO_UPGRADE_REASON_USER_SELECTED_NO || errorCode == AutoUpdateObject.NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE) {
                    for (SessionStateListener listener : sessionStateListeners) {
                        listener.onAutoUpdateDismissed();
                    }
                }
                if (errorCode == AutoUpdateObject.NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS || errorCode == AutoUpdateObject.NO_UPGRADE_REASON_INTERNAL_ERROR || errorCode == AutoUpdateObject.NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY || errorCode == AutoUpdateObject.NO_UPGRADE_REASON_NO_ACTIVITY) {
                    for (SessionStateListener listener : sessionStateListeners) {
                        listener.onAutoUpdateDownloadFailed();
                    }
                }

                // No valid session yet, so start one without the upgrade
                if (!stateProvider.isValidSession()) {
                    // Asks the server again for a session with the upgrade ignored, unless a
                    // session is already valid.
                    restartSessionWithNoUpgrade(errorCode);
                }

            }
        });

        this.device = new Device();
        this.sessionStateListeners = new ArrayList<>();
        this.session = new Session();
        // One queue for the lifetime of this instance, shared by every session it starts.
        this.eventQueue = new EventQueue();
        this.restClientFactory = new RestClientFactory();
        this.appClient = restClientFactory.getRestClient(appServerEndpoint);

        this.developerOptions = new DeveloperOptions();

        // Created before any reader exists, so every reader installHooks makes shares this
        // listener.
        logListener = new TFLogListener();
        touchMuter = TouchHelper.noopMuter;

        fileManager = new FileManager(stateProvider);
        eventBus = new EventBus();
        // The modules registered here react to the bus calls made in this class: session start and
        // stop, crash, attached files, logged throwables and activity pause and resume.
        eventBus.addListener(fileManager);
        analytics = new Analytics();
        sessionAttributes = new SessionAttributes(stateProvider);

        // Reports whether the last session crashed
        lastSessionCrashed = new LastCrashReporter();

        eventBus.addListener(sessionAttributes);
        eventBus.addListener(lastSessionCrashed);
        eventBus.addListener(new LogThrowable(stateProvider));
        eventBus.addListener(new LastScreenshotReporter(stateProvider));
        eventBus.addListener(new BatteryLogger(stateProvider));
        eventBus.addListener(new BuildInfoReporter(stateProvider));

        hiddenViews = new HiddenViews();


        frameworks = new FrameworkSensor();
    }


    /**
     * Passes a synthetic shake to the feedback manager, if one is installed.
     */
    private void _simulateShake() {
        if (feedbackManager != null) {
            feedbackManager.simulateShake();
        }
    }

    /**
     * Cancel previously scheduled background timer task.
     */
    private void cancelBackgroundTimer() {
        // Cancels both the pending task and its timer thread, and sets the timer to null so the
        // next move to the background makes a new one.
        if (stopBackgroundSessionTask != null) {
            stopBackgroundSessionTask.cancel();
        }
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
    }

    /**
     * Fix serverEndpoint URL.
     */
    private String fixAppServerEndpoint(String appServerEndpoint) {

        if (appServerEndpoint.contains("http://")) {
            appServerEndpoint = appServerEndpoint.replace("http://", "https://");
        }

        if (!appServerEndpoint.contains("https")) {
            appServerEndpoint = "https://" + appServerEndpoint;
        }

        if (!appServerEndpoint.endsWith("/")) {
            appServerEndpoint += "/";
        }

        if (!appServerEndpoint.contains("services")) {
            appServerEndpoint += "services/";
        }

        return appServerEndpoint;

    }

    /**
     * Common parameters for session starts, crash reports and user feedback. appContext and
     * servicesManagerHolder must both be set, because the bundle lookups and the target SDK query
     * read them.
     */
    private Map<String, String> getBasicParams() {
        HashMap<String, String> map = new HashMap<>();

        map.put(Strings.TOKEN, appToken);
        // Fixed agent version string, sent with every request.
        map.put(Strings.AGENT_VERSION, "20190715-49e061b-1.9.10");
        map.put(Strings.VERSION, String.valueOf(RestClient.API_VERSION));

        map.put("platform", stateProvider.getPlatform());
        map.put("bundleVersion", stateProvider.getBundleVersion());
        map.put("bundleShortVersion", stateProvider.getBundleShortVersion());
        map.put("bundleDisplayName", stateProvider.getBundleDisplayName());
        map.put("bundleIdentifier", stateProvider.getBundleIdentifier());
        map.put("testerId", stateProvider.getTesterId());
        // Set to 1 when ProcessUtils reports that the current process is a service.
        map.put("isService", ProcessUtils.isService(appContext) ? "1" : "0");

        String packageName = PackageUtils.getPackageName(appContext);
        int targetSdkVersion = PackageUtils.getTargetSdkVersion(servicesManagerHolder.packageManager, packageName);

        map.put("targetSdkVersion", String.valueOf(targetSdkVersion));

        map.put(Strings.FRAMEWORKS, TextUtils.join(",", frameworks.getFrameworks()));

        return map;
    }

    /**
     * Looks up an optional monitoring library's static setAttribute by reflection and passes it
     * the session URL, with no compile-time dependency. Any failure, including the class being
     * absent, is swallowed.
     */
    private void handleNewRelicAttribute() {
        try {
            Class newRelic = Class.forName("com.newrelic.agent.android.NewRelic");
            Method setAttribute = newRelic.getMethod("setAttribute", String.class, String.class);
            setAttribute.invoke(null, "LanviZa URL", sessionUrl());
        } catch (Throwable t) {
            // probably no NewRelic installed
        }
    }

    /**
     * A developer pause stops shake detection, logs, sensors, touches and screenshots, whatever
     * the record-on-background option says.
     */
    private void handlePause() {
        unregisterFeedbackManager();
        muteSensors();
        muteScreenShot();
    }

    /**
     * Does nothing while either pause flag is set. Otherwise it can restart a session that has
     * ended, then turns capture back on.
     */
    private void handleResume() {
        if (sessionPausedDeveloper || sessionPausedTF) {
            return;
        }

        Activity activity = lifecycle.getCurrentActivity();
        // Starts a session only when the old one is gone or over its cap, begin has supplied a
        // token and context, and neither the update dialog nor the update activity is showing. The
        // previous session URL links the old and new sessions.
        if (!stateProvider.isValidSession() && appToken != null && appContext != null && !autoUpdate.isDialogShouldBeVisible() && !isAutoUpdateActivity(activity)) {
            startNewSession(appContext, previousSessionUrl);
        }
        registerFeedbackManager();
        unmuteSensors();
        unmuteScreenShot();
    }

    /**
     * Installs feedback manager that checks for shaking events to capture feedback
     */
    private void installFeedbackManager() {

        // Uninstall previous feedback manager if any
        if (feedbackManager != null) {
            unregisterFeedbackManager();
            feedbackManager = null;
        }

        // Needs lifecycle and servicesManagerHolder, which begin and startNewSession have set by
        // the time this runs.
        feedbackManager = new FeedbackManager(lifecycle, stateProvider, appContext, servicesManagerHolder.sensorManager);

        if (feedbackOptions == null) {
            feedbackOptions = new FeedbackOptions.Builder().build();
        }
        feedbackManager.setFeedbackOptions(feedbackOptions);

        // Set it to receive feedback callbacks
        registerFeedbackManager();
    }

    /**
     * Runs only from a successful start response, after setOptions, so the options tested here are
     * the server's answer combined with developer options.
     */
    private void installHooks() {
        log("Installing hooks");

        // Every periodic task below runs on this timer, so stopSession can end them all at once by
        // cancelling it.
        Timer timer = session.getRecorderTimer();

        // checking to make sure we have a valid session
        if (timer == null) {
            log("Can't install hooks, there is no valid session");
            return;
        }

        // log collection
        if (options.isLogcatEnabled()) {
            // Read log files directly if available, or else via the Logcat binary
            logReader = localLogFileExists() ? new LogFileReader(logListener) : new LogcatReader(logListener);
            logReader.start();
        }

        // cpu performance sensor
        if (options.isCpuEnabled()) {
            // Each enabled sensor joins the single collector task, which samples all of them every
            // second.
            CpuPerformanceSensor cpuLogger = new CpuPerformanceSensor(eventQueue);
            sensorsCollectorTask.addSensor(cpuLogger);
        }

        // network throughput sensor
        if (options.isNetworkEnabled()) {
            networkThroughputSensor = new NetworkThroughputSensor(eventQueue);
            sensorsCollectorTask.addSensor(networkThroughputSensor);
        }

        // memory usage sensor
        if (options.isMemoryEnabled()) {
            MemoryUsageSensor memoryUsageSensor = new MemoryUsageSensor(eventQueue, servicesManagerHolder.activityManager);
            sensorsCollectorTask.addSensor(memoryUsageSensor);
        }

        // radio info sensor
        // uses READ_PHONE_STATE permission
        if (options.isPhoneSignalEnabled()) {
            // Without the permission the sensor is skipped, and meta event 10 records why.
            if (isPermissionExist(appContext, "android.permission.READ_PHONE_STATE")) {
                PhoneStateSensor radioInfoSensor = new PhoneStateSensor(eventQueue, servicesManagerHolder.telephonyManager);
                sensorsCollectorTask.addSensor(radioInfoSensor);
            } else {
                eventQueue.addMetaEvent(10);
            }
        }

        // Install feedback manager that checks for shake
        installFeedbackManager();

        // wi-fi signal sensor
        // uses ACCESS_WIFI_STATE permission
        if (options.isWifiEnabled()) {
            // Without the permission the Wi-Fi sensor is skipped, and meta event 9 records why.
            if (isPermissionExist(appContext, "android.permission.ACCESS_WIFI_STATE")) {
                WifiSensor wifiSensor = new WifiSensor(eventQueue, NetworkStatus.getWifiManager());
                sensorsCollectorTask.addSensor(wifiSensor);
            } else {
                eventQueue.addMetaEvent(9);
            }
        }

        // ANR sensor
        if (options.isAnrEnabled()) {
            AnrSensor anrSensor = new AnrSensor(eventQueue, stateProvider);
            sensorsCollectorTask.addSensor(anrSensor);
        }

        // disk space sensor
        sensorsCollectorTask.addSensor(new DiskInfoSensor(eventQueue));

        // connectivity sensor
        sensorsCollectorTask.addSensor(new ConnectionTypeSensor(eventQueue, servicesManagerHolder.connectivityManager));

        // run the gathered sensor data collector every second
        timer.schedule(sensorsCollectorTask, 0, 1000);

        // schedule touch watcher task every second (wait for views to get installed)
        timer.schedule(new InstallTouchHelperTask(), 0, 1000);

        // Keep-alive every 60,000 ms, starting at once.
        timer.schedule(new SendKeepAliveTask(), 0, 60 * 1000);

        if (developerOptions.isTrue("enableCrashReporter", true)) {
            // One-shot reinstall of the crash handler 5,000 ms after the hooks are installed.
            timer.schedule(new CheckCrashHandler(), 5 * 1000);
        }

        // video
        if (options != null && options.isVideoEnabled()) {

            // The session lock keeps replacing the screenshot task apart from stopSession, which
            // quits the task under the same lock.
            synchronized (this.session) {
                if (this.screenShotTask != null) {
                    this.screenShotTask.quit();
                }
                this.screenShotTask = new UpdateScreenShotTask(eventQueue,
                        options,
                        stateProvider,
                        lifecycle,
                        new UpdateScreenShotTask.UpdateScreenShotTaskCallback() {
                            @Override
                            public void onNetworkUnavailableCallback() {
                                LanviZaImpl.this.onNetworkUnavailable();
                            }

                            @Override
                            public void onScreenshotSentSuccessfully(int byteSize) {
                                // Counts screenshot bytes as SDK transmit overhead in the
                                // throughput sensor, and treats a successful upload as proof that
                                // the network is back.
                                if (networkThroughputSensor != null)
                                    networkThroughputSensor.addOverheadRxTx(0L, byteSize);
                                LanviZaImpl.this.onNetworkAvailable();
                            }

                            @Override
                            public void onScreenshotTooLong(long duration) {
                                Log.d(Config.TAG, "Screenshot took " + duration + " Millis, ScreenshotTask is aborted!");
                                // A slow capture cancels this task for the rest of the session,
                                // and meta event 11 records it.
                                screenShotTask.cancel();
                                eventQueue.addMetaEvent(11);
                            }
                        });
                // Gives the screenshot task the same encipher that logs use, which may be null.
                this.screenShotTask.setEncipher(encipher);
                // Every 250 ms, so at most four captures a second.
                timer.schedule(this.screenShotTask, 0, 250);
            }
        }

        if (this.options.getSessionLengthCap() != -1) {
            // The cap is used as a one-shot delay in ms. Example: a cap of 600,000 stops the
            // session ten minutes after the hooks are installed.
            timer.schedule(new SessionLengthCapTask(), this.options.getSessionLengthCap());
        }
    }

    private boolean isPermissionExist(Context context, String permission) {

        if (context == null) {
            log("Can't check if " + permission + " exist, context is null");
            return false;
        }

        // Covers a permission held either by the caller or by this app.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean localLogFileExists() {
        File localLogFile = new File("/dev/log/main");
        return localLogFile.exists();
    }

    /**
     * Writes only to the platform log. ulog is the method that records into the session.
     */
    private static void log(String message) {
        Log.v(Config.TAG, message);
    }

    private static void log(String message, Throwable t) {
        Log.e(Config.TAG, message, t);
    }

    private void muteScreenShot() {
        if (this.screenShotTask != null) {
            this.screenShotTask.setSessionPaused(true);
        }
    }

    /**
     * Mutes the log reader, the collector and touch capture together.
     */
    private void muteSensors() {
        if (logReader != null) {
            logReader.mute();
        }
        sensorsCollectorTask.mute();
        touchMuter.mute();
    }

    /**
     * Queues event 15 with data=true only when the network goes from unavailable to available,
     * then flushes at once.
     */
    private void onNetworkAvailable() {
        if (!stateProvider.isValidSession()) {
            return;
        }
        if (!session.isNetworkAvailable()) {
            session.setNetworkAvailable(true);
            Map<String, String> map = new HashMap<>(2);
            map.put("data", "true");
            Event ev = new Event(15, map);
            eventQueue.add(ev);
            Log.d(Config.TAG, "Data network is available again");
            eventQueue.flush();
        }
    }

    private void onNetworkUnavailable() {
        if (!stateProvider.isValidSession()) {
            return;
        }
        // Only the change to unavailable is recorded, and no flush is attempted.
        if (session.isNetworkAvailable()) {
            session.setNetworkAvailable(false);
            Map<String, String> map = new HashMap<>(2);
            map.put("data", "false");
            Event ev = new Event(15, map);
            eventQueue.add(ev);
            Log.d(Config.TAG, "Data network is unavailable");
        }
    }

    /**
     * Handles a successful HTTP reply. The status field picks the branch: invalid token, ok, other
     * failures, or anything else. Any exception thrown is caught and logged.
     */
    private void onSessionStarted(String response) {
        // the response holds the session token and tester credentials, so it is not logged
        log("Received start session response");
        try {
            JSONObject rootObject = new JSONObject(response);
            // getString throws when status is missing, and the catch at the end of the method logs
            // that.
            String status = rootObject.getString("status");
            // An invalid token is checked before the general fail branch. It only logs, and
            // notifies no listener.
            if (status != null && status.equals("fail") && rootObject.optInt("code", 0) == RestClient.REASON_INVALID_TOKEN) {
                Log.e(Config.TAG, "Failed to initialize LanviZa, this is probably the wrong SDK App Token. Please use the token from https://app.lanviza.com/settings/#app-token and referer to the documentation for more information");
            } else if (status != null && status.equals("ok")) {
                String sessionToken = rootObject.getString("sessionToken");
                String newServer = rootObject.getString("endpointAddress");

                // init gives the session its token and the endpoint the server chose for the
                // session's own client.
                session.init(sessionToken, restClientFactory, newServer);

                sessionAsset = new SessionAsset(appContext, rootObject, appServerEndpoint);

                // The server's options replace the cached ones that applied while the request was
                // pending.
                setOptions(sessionAsset.getOptions());

                // detect if build was updated (based on previous session)
                int currentBuildId = sessionAsset.getBuildId();
                int previousBuildId = sessionAsset.pullStoredBuildId();

                // -1 means no build id has been stored yet. Example: a stored 41 and a current 42
                // queue meta event 15 with previousBuildId 41 and store 42, while a stored 42 and
                // a current 42 do nothing.
                if (previousBuildId == -1 || previousBuildId == currentBuildId) {
                    // it is the first build we've seen, or it is the same build.
                    // Do nothing.
                } else {
                    // build has changed
                    eventQueue.addMetaEvent(15, "previousBuildId", previousBuildId);
                    sessionAsset.saveBuildIdToSharedPreferences(currentBuildId);
                }

                if (rootObject.has("credentials")) {
                    // save credentials
                    JSONObject credentials = rootObject.getJSONObject("credentials");
                    // Stored so that pullTesterId and later start requests can send the tester id.
                    int testerId = credentials.getInt("testerId");
                    String testerSecret = credentials.getString("secret");
                    sessionAsset.saveCredentialsToSharedPreferences(testerId, testerSecret);
                }

                // The queue needs the session and its client before it starts; then start and
                // flush send whatever built up since startNewSession.
                eventQueue.setSession(session);
                eventQueue.setRestClient(session.getRestClient());
                eventQueue.start();
                eventQueue.flush();

                String serviceName = ProcessUtils.getServiceName(appContext);

                // A token left under this process's service name belongs to a session that was
                // never closed. The server is asked to close it before the current token is stored
                // under the same name.
                String previousToken = sessionAsset.pullPreviousSessionToken(serviceName);
                if (previousToken != null) {
                    sessionAsset.sendClosePreviousSession(previousToken);
                }

                sessionAsset.setCurrentSessionToken(session.getToken(), serviceName);

                if (rootObject.has("sessionUrl")) {
                    String webUrl = rootObject.getString("sessionUrl");
                    session.setWebUrl(webUrl);
                }

                if (rootObject.has("backgroundTimeUntilStopSession")) {
                    // Replaces the background delay in ms, starting with the next move to the
                    // background.
                    BACKGROUND_TIME_UNTIL_STOP_SESSION = rootObject.getInt("backgroundTimeUntilStopSession");
                }

                eventBus.dispatchOnSessionStarted(appContext, rootObject);

                // Hooks are installed only after options, queue and session token are in place,
                // since the tasks and sensors read them.
                installHooks();
                for (SessionStateListener listener : sessionStateListeners) {
                    listener.onSessionStarted(sessionUrl());
                    // A successful start also tells listeners that no update is pending.
                    listener.onNoAutoUpdateAvailable();
                }
                handleNewRelicAttribute();
            } else if (status != null && status.equals("fail")) {
                // onFinish also does this, but it runs only after onSuccess returns, so setting it
                // here lets the redirect branch's startNewSession pass the gate.
                isStartSessionFinished = true;
                int errorCode = rootObject.getInt("code");

                for (SessionStateListener listener : sessionStateListeners) {
                    listener.onSessionFailed();
                }

                // call onNoAutoUpdateAvailable only for error codes, that is not 101
                if (errorCode != 101) {
                    for (SessionStateListener listener : sessionStateListeners) {
                        listener.onNoAutoUpdateAvailable();
                    }
                }

                // error code 101 means that there is a new autoupdate version available
                if (errorCode == 101) {
                    autoUpdate.setData(rootObject);
                    autoUpdate.showNewVersionDialog(lifecycle.getCurrentActivity(), lifecycle.isAppInBackground());
                    for (SessionStateListener listener : sessionStateListeners) {
                        listener.onAutoUpdateAvailable(autoUpdate.getUpgradeUrl());
                    }
                } else if (errorCode == RestClient.REASON_PERMANENT_REDIRECT) {
                    // figure out where the app endpoint is at
                    String newServer = rootObject.getString(Strings.LANVIZA_REDIRECT_URL);
                    String expiration = rootObject.optString(Strings.LANVIZA_REDIRECT_EXPIRATION, null);
                    saveServerEndpoint(appContext, fixAppServerEndpoint(newServer), expiration);
                    setAppServerEndpoint(getServerEndpoint(appContext, appServerEndpoint));
                    startNewSession(appContext);
                } else {
                    // Other failure codes still apply the server's options and install the
                    // feedback manager, so shake feedback can work without a session.
                    sessionAsset = new SessionAsset(appContext, rootObject, appServerEndpoint);
                    setOptions(sessionAsset.getOptions());
                    installFeedbackManager();
                    log("Start session fail (code: " + errorCode + ")");
                }
            } else {
                log("Can't start session");
            }


        } catch (Throwable e) {
            log("Throwable", e);
        }
    }

    /**
     * A background pause keeps sensors running when record-on-background is enabled, but shake
     * detection and screenshots pause either way.
     */
    private void pauseTF() {
        sessionPausedTF = true;

        // Disable some sensors when app goes to background
        if (this.options != null && !this.options.isRecordOnBackgroundEnabled()) {
            muteSensors();
        }
        unregisterFeedbackManager();
        muteScreenShot();
    }

    /**
     * Prefers the options from this process's last start response, then the string saved in
     * preferences, and otherwise returns null, which setOptions turns into an empty list.
     */
    private String pullOptionsStringFromSharedPreferences(Context context) {
        if (sessionAsset != null) {
            return sessionAsset.getOptions();
        }

        Context ctx = context.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
        return prefs.getString("options", null);
    }

    private int pullTesterId(Context context) {
        if (sessionAsset == null) {
            Context ctx = context.getApplicationContext();
            SharedPreferences prefs = ctx.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
            return prefs.getInt("testerId", 0);
        }

        return sessionAsset.getTesterId();
    }

    /**
     * Needs both the manager and parsed options. The enableFeedbackForm developer option, when
     * present, replaces the server's shake flag: it is trimmed, lowercased and split on |, so
     * Shake|Email registers shake detection and email alone does not.
     */
    private void registerFeedbackManager() {
        if (feedbackManager == null || options == null) {
            return;
        }

        String feedbackFormOption = developerOptions.get("enableFeedbackForm", null);
        if (feedbackFormOption == null) { // no developer option, use the session options
            if (options.isShakeForFeedbackEnabled()) {
                feedbackManager.register();
            }
        } else {
            List<String> trimmedAndLowercased = Arrays.asList(feedbackFormOption.trim().toLowerCase(Locale.US).split("\\|"));

            if (trimmedAndLowercased.contains("shake")) {
                feedbackManager.register();
            }
        }
    }

    /**
     * Sends the same request as startNewSession plus an ignore-auto-update option. It keeps the
     * current startTime and does not rebuild the reporters, sensors or options.
     */
    private void restartSessionWithNoUpgrade(int errorCode) {
        if (!isStartSessionFinished) {
            log("Can't call more than 1 startSession in parallel");
            return;
        }

        isStartSessionFinished = false;
        log("Restarting Session With No Upgrade");

        // params for startSession
        RequestParams params = new RequestParams(getBasicParams());
        params.put(Strings.START_TIME, String.valueOf(startTime));
        params.put(Strings.DEVICE_DATA, stateProvider.getDeviceData().toString());
        params.put(Strings.INSTALLER_PACKAGE_NAME, PackageUtils.getInstallerPackageName(appContext));
        params.put("wifi", NetworkStatus.hasWifi() ? "on" : "off");
        params.put("identity", sessionAttributes.getIdentityParams());

        try {
            // org.json accepts single-quoted JSON, and toString writes it back out with double
            // quotes.
            JSONObject obj = new JSONObject("{'ignore-auto-update':true}");
            params.put("options", obj.toString());

        } catch (JSONException ignored) {

        }
        appClient.startSession(params, startSessionResponseHandler);

        if (eventQueue != null) {
            // Records the listener's error code as the reason the upgrade was skipped.
            eventQueue.add(new AutoUpgradeIgnoredEvent(errorCode));
        }
    }

    private void resumeTF() {
        sessionPausedTF = false;
        handleResume();
    }

    /**
     * Takes the server's comma-separated option list. Null gives an empty array, so the parser
     * works from developer options alone, and the queue gets the same parsed options.
     */
    private void setOptions(String options) {
        String[] split = new String[0];

        if (options != null) {
            split = options.split(",");
        }

        OptionsParser parser = new OptionsParser(appContext, developerOptions);
        this.options = parser.parseSessionOptions(split);
        eventQueue.setOptions(this.options);
    }

    /**
     * Holds the current session's lock while tearing down its timer, queue, screenshots and log
     * reader, then replaces the session and tells listeners.
     */
    private void stopSession() {
        synchronized (session) {
            eventBus.dispatchStopSession();

            Session session = this.session;
            // Saved before the session is replaced, so a later resume can pass it on.
            previousSessionUrl = sessionUrl();
            log("Stop session: " + previousSessionUrl);

            Timer timer = session.getRecorderTimer();
            if (timer != null) {
                // Cancelling the recorder timer ends every periodic task from installHooks
                // together.
                timer.cancel();
                timer.purge();
            }

            if (this.eventQueue != null) {
                this.eventQueue.quit();
            }

            if (this.screenShotTask != null) {
                this.screenShotTask.quit();
                this.screenShotTask = null;
            }

            if (logReader != null) {
                logReader.quit();
                logReader = null;
            }

            cancelBackgroundTimer();

            // The new Session has no token, so isValidSession becomes false and a later resume or
            // begin can start again.
            this.session = new Session();
            for (SessionStateListener listener : sessionStateListeners) {
                listener.onSessionStopped();
            }
        }
    }

    private void unmuteScreenShot() {
        if (this.screenShotTask != null) {
            this.screenShotTask.setSessionPaused(false);
        }
    }

    private void unmuteSensors() {
        if (logReader != null) {
            logReader.unmute();
        }
        sensorsCollectorTask.unmute();
        touchMuter.unmute();
    }

    private void unregisterFeedbackManager() {
        if (feedbackManager != null) {
            feedbackManager.unregister();
        }
    }

    /**
     * Ignored until startNewSession has created the reporter.
     */
    public void addAudioRecording(AudioSample sample) {
        if (audioReporter != null) {
            audioReporter.sendAudioRecording(sample);
        }
    }

    public void addNetworkEvent(URI uri, String method, int responseCode, long startTime, long stopTime, long sent, long received, String errorMessage) {

        if (!stateProvider.isValidSession()) {
            Log.d(Config.TAG, "networkEvent can't be added, try to call LanviZa.begin() before");
            return;
        }

        Map<String, String> data = new HashMap<>(2);
        // errorCode is always -1 here; the caller's errorMessage is sent unchanged.
        data.put("errorCode", "-1");
        data.put("errorMessage", errorMessage);
        data.put("host", uri.getHost());
        data.put("method", method);
        data.put("received", String.valueOf(received));
        data.put("responseCode", String.valueOf(responseCode));
        // Example: a start of 5,000 and a stop of 5,250 give a responseTime of 250.
        data.put("responseTime", String.valueOf(stopTime - startTime));
        data.put("sent", String.valueOf(sent));
        data.put("url", uri.toString());
        Event ev = new Event(24, data);
        // overrides event time to match network request time
        ev.setEventTime((startTime - this.startTime) / 1000d);
        eventQueue.add(ev);
    }

    public void addSessionStateListener(SessionStateListener sessionStateListener) {
        if (!this.sessionStateListeners.contains(sessionStateListener)) {
            this.sessionStateListeners.add(sessionStateListener);
        }
    }

    /**
     * Event 25 is queued with no session check, so calls before a session starts still add to the
     * queue.
     */
    public void addUserEvent(String name) {
        HashMap<String, String> data = new HashMap<>(1);
        data.put("name", name);
        Event ev = new Event(25, data);
        eventQueue.add(ev);
    }

    public void attachFile(File file) {
        eventBus.dispatchOnAttachFile(file);
    }

    public void begin(Context context, String token) {
        begin(context, token, null);
    }

    public void begin(Context context, String token, final Map<String, String> options) {

        // don't start new session if a session already exist
        if (stateProvider.isValidSession() && isStartSessionFinished) {
            log("Can't call begin, try calling LanviZa.stop() before");
            return;
        }

        // Without the INTERNET permission nothing is set up, and no token or endpoint is stored.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            Log.e(Config.TAG, "INTERNET permission is not granted, cannot use SDK");
            return;
        }

        // These options affect the parsing done by startNewSession and onSessionStarted.
        developerOptions.setOptions(options);

        // A saved redirect that has not expired wins over the current endpoint.
        appServerEndpoint = getServerEndpoint(context, appServerEndpoint);

        appClient = restClientFactory.getRestClient(appServerEndpoint);

        this.appToken = token;

        // Lifecycle callbacks are registered once per instance; later begin calls reuse them.
        if (this.lifecycle == null) {
            this.lifecycle = new Lifecycle(context, lifecycleCallback);

            // registerActivityLifecycleCallbacks exists from API 14, and the cast assumes the
            // application context is the Application.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Context application = context.getApplicationContext();
                ((Application) application).registerActivityLifecycleCallbacks(this.lifecycle);
            }
        }

        startNewSession(context);
    }

    /**
     * Builds basic parameters plus device data, user, attributes, a seconds timestamp, the message
     * and the flattened stack trace, and hands them to crashReporter with the current session
     * token. It then dispatches the crash with the last screenshot, if one was taken.
     */
    @Override
    public void didCrash(Thread thread, Throwable e) {
        Map<String, String> data = new HashMap<>();

        BitmapAndViewNode screenshot = null;
        if (stateProvider.isValidSession()) {
            // The queue is told about the crash, and a screenshot is taken, only while a session
            // is valid.
            eventQueue.didCrash();

            if (options != null && options.isVideoEnabled()) {
                // Get last screenshot before failure
                screenshot = UpdateScreenShotTask.takeScreenshot(stateProvider);
            }
        }

        Map<String, String> basicParams = getBasicParams();
        basicParams.put(Strings.DEVICE_DATA, stateProvider.getDeviceData().toString());
        basicParams.put("userId", stateProvider.getUser());
        basicParams.put("sessionAttributes", stateProvider.getAttributesAsJson().toString());
        // Integer division to seconds. Example: 12,345 ms becomes 12.
        basicParams.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        basicParams.put("message", e.getMessage());
        basicParams.put("stackTrace", StackTraceUtils.flattenStackTrace(e));


        crashReporter.uploadStackTrace(session.getToken(), basicParams);

        // notify listeners about crash
        eventBus.dispatchOnCrash(appContext, screenshot);


    }

    public boolean didLastSessionCrash(Context context) {
        return lastSessionCrashed.didLastSessionCrash(context);
    }

    public void disableCrashHandler() {
        developerOptions.disableCrashHandler();
    }

    public void disableFeedbackForm() {
        developerOptions.disableFeedbackForm();
    }

    public void disableMetric(String metric) {
        developerOptions.disableMetric(metric);
    }

    public void disableVideo() {
        developerOptions.disableVideo();
    }

    public void enableCrashHandler() {
        developerOptions.enableCrashHandler();
    }

    public void enableFeedbackForm(String formOption) {
        developerOptions.enableFeedbackForm(formOption);
    }

    public void enableMetric(String metric) {
        developerOptions.enableMetric(metric);
    }

    public void enableVideo(String quality, String size, float maxLength) {
        developerOptions.enableVideo(quality, size, maxLength);
    }

    /**
     * Works without begin: it sets appContext and the services holder itself, because the state
     * provider reads them for bundle data.
     */
    public void getDistributionStatus(Context context, String token, DistributionStatusListener listener) {

        if (context == null) {
            Log.e(Config.TAG, "Context cannot be null");
            return;
        }

        this.appContext = context.getApplicationContext();
        this.servicesManagerHolder = new ServicesManagerHolder(appContext);

        String serverEndpoint = getServerEndpoint(context, appServerEndpoint);
        RestClient client = this.restClientFactory.getRestClient(serverEndpoint);
        DistributionModule distributionModule = new DistributionModule(stateProvider, client);
        distributionModule.getDistributionStatus(token, listener);
    }

    /**
     * Returns the saved redirect URL, or defaultEndpoint when none is saved. A redirect with no
     * expiry never expires, while one whose expiry has passed or can't be parsed gives way to
     * defaultEndpoint.
     */
    String getServerEndpoint(Context context, String defaultEndpoint) {

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);
        String url = prefs.getString(Strings.LANVIZA_REDIRECT_URL_KEY, defaultEndpoint);
        String expiration = prefs.getString(Strings.LANVIZA_REDIRECT_EXPIRATION_KEY, null);

        if (expiration == null) {
            return url;
        }

        try {
            Date d = new Date();
            Date exp = LANVIZA_DATE_ONLY_FORMAT.parse(expiration);
            // Date.after is strict, so the redirect is still used at the exact moment of expiry.
            if (d.after(exp)) {
                // expired
                return defaultEndpoint;
            }
        } catch (Exception ignored) {
            return defaultEndpoint;
        }

        return url;
    }

    public void hideView(View view) {
        hiddenViews.hide(view);
    }

    public void hideView(Integer viewId) {
        hiddenViews.hide(viewId);
    }

    public void identify(String userId, Map<String, Object> traits) {
        sessionAttributes.identify(userId, traits);
    }

    /**
     * Lets crash capture run without a full session. It needs a context and a token and rejects a
     * token different from one already set. The services holder and crash reporter are built only
     * while no session token exists and only if they are missing.
     */
    public void installCrashHandler(Context context, String token) {

        if (context == null) {
            throw new NullPointerException("Context cannot be null.");
        }

        if (token == null) {
            throw new NullPointerException("App token cannot be null.");
        }

        if (appToken != null && !token.equals(appToken)) {
            throw new InvalidParameterException("Given app token conflicts with previously provided one.");
        } else {
            appContext = context.getApplicationContext();
            appToken = token;

            // session is not started? do it now.
            if (session.getToken() == null) {

                // init servicesManagerHolder
                if (servicesManagerHolder == null) {
                    servicesManagerHolder = new ServicesManagerHolder(appContext);
                }

                // init crash reporter
                if (crashReporter == null) {
                    crashReporter = new CrashReporter(appClient, stateProvider.filesDirPath());
                }
            }
        }

        // Installs this instance as crash delegate whether or not a session exists.
        CrashHelper.install(this);
    }

    boolean isStartSessionFinished() {
        return isStartSessionFinished;
    }

    public void logThrowable(String description) {
        eventBus.dispatchOnLogThrowable(description);
    }

    public void logThrowable(Throwable t) {
        eventBus.dispatchOnLogThrowable(t);
    }


    /**
     * Triggered from the api location listener
     */
    public void onLocationChange(Location location) {
        // Used only when GPS is enabled in the options and startNewSession has created the sensor;
        // each update is collected at once.
        if (options != null && gpsLocationSensor != null && options.isGpsEnabled()) {
            gpsLocationSensor.onLocationChanged(location);
            gpsLocationSensor.collect();
        }
    }

    public void onSendUserFeedback(String text) {
        long now = System.currentTimeMillis();
        // Seconds since session start as a float. Example: 10,000 ms after the start gives 10.0.
        float timestamp = (now - startTime) / 1000f;

        Map<String, String> basicParams = getBasicParams();
        RequestParams params = new RequestParams(basicParams);
        params.put("sessionToken", session.getToken());
        params.put("text", text);
        params.put("timestamp", String.valueOf(timestamp));

        appClient.addUserFeedback(params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable throwable, String content) {
                Log.e(Config.TAG, "Failed to send user feedback: " + content, throwable);
            }

            @Override
            public void onSuccess(String content) {
                Log.v(Config.TAG, "Nice! Feedback sent " + content);
            }
        });
    }


    /**
     * The developer pause lasts until resumeFromDeveloper, whatever happens to foreground and
     * background.
     */
    public void pauseFromDeveloper() {
        sessionPausedDeveloper = true;
        handlePause();
    }

    public void resumeFromDeveloper() {
        sessionPausedDeveloper = false;
        handleResume();
    }

    void saveServerEndpoint(Context context, String url, String expiration) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("lanviza.endpoint", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // the getServerEndpoint read that follows in onSessionStarted sees the new value.
        preferences.edit()
                .putString(Strings.LANVIZA_REDIRECT_URL_KEY, url)
                .putString(Strings.LANVIZA_REDIRECT_EXPIRATION_KEY, expiration)
                .apply();
    }

    public String sessionUrl() {
        return stateProvider.getSessionUrl();
    }

    /**
     * Rebuilds appClient from the new factory for the current endpoint.
     */
    public void setAppClientFactory(RestClientFactory restClientFactory) {
        this.restClientFactory = restClientFactory;
        appClient = this.restClientFactory.getRestClient(appServerEndpoint);
    }

    public void setAppServerEndpoint(String endpoint) {
        // The endpoint is normalised before the client is built, so a bare host works.
        appServerEndpoint = fixAppServerEndpoint(endpoint);
        appClient = restClientFactory.getRestClient(appServerEndpoint);
    }

    public boolean setAttribute(String name, String value) {
        return sessionAttributes.setAttribute(name, value);
    }

    public void setFeedbackOptions(FeedbackOptions options) {
        this.feedbackOptions = options;
        if (feedbackManager != null) {
            feedbackManager.setFeedbackOptions(this.feedbackOptions);
        }
    }

    public void setLogEventFilter(LanviZa.LogEventFilter filter) {
        logEventFilter = filter;
    }

    public void setMaxSessionLength(float maxSessionLength) {
        developerOptions.setMaxSessionLength(maxSessionLength);
    }

    /**
     * Generates a random 32-byte AES key and 16-byte IV and queues them wrapped with the RSA
     * public key; from then on, ulog and onNewLog encrypt log text. A second call is ignored once
     * encipher is set, even when it is NullEncipher.
     */
    public void setPublicKey(String rsaPublicKey) {
        if (encipher != null) {
            ulog(Config.TAG, "Cannot setPublicKey twice. Request ignored.");
            Log.e(Config.TAG, "Cannot setPublicKey twice. Request ignored.");
            return;
        }

        RandomUtils randomUtils = new RandomUtils();
        final byte[] aesKey = randomUtils.getBytes(32);
        final byte[] aesIv = randomUtils.getBytes(16);

        try {
            final RsaEncipher rsaEncipher = new RsaEncipher(rsaPublicKey);

            sendEncryptionKeys = new Runnable() {
                // Hash of the Session the keys were last queued for. The event is queued again
                // when session.hashCode differs from this, or whenever startTime is still zero.
                private int lastKnownSession = 0;

                @Override
                public void run() {
                    try {
                        if (startTime == 0 || lastKnownSession != session.hashCode()) {
                            lastKnownSession = session.hashCode();

                            Map<String, Object> data = new HashMap<>(4);
                            data.put("type", 28);
                            data.put("version", 1);
                            // Each key is Base64 text first, and the UTF-8 bytes of that text go
                            // to rsaEncipher.encrypt64.
                            data.put("aesKey", rsaEncipher.encrypt64(Base64.encodeToString(aesKey, Base64.NO_WRAP).getBytes("UTF-8")));
                            data.put("aesIv", rsaEncipher.encrypt64(Base64.encodeToString(aesIv, Base64.NO_WRAP).getBytes("UTF-8")));
                            eventQueue.add(new Event(16, data));
                        }
                    } catch (Exception e) {
                        String msg = "Could not initialize encryption. Public key is invalid. Please refer to documentation.";
                        ulog(Config.TAG, msg);
                        Log.e(Config.TAG, msg);

                        // Meta event 29 records the failed setup. NullEncipher makes later
                        // setPublicKey calls rejected as well.
                        eventQueue.add(new MetaEvent(29));
                        encipher = new NullEncipher();
                    }
                }
            };
            // Runs right away so the key event is queued before any encrypted log can be added.
            // The AES encipher is only assigned on the next line, unless the keys could not be
            // wrapped and the run fell back to NullEncipher.
            sendEncryptionKeys.run();

            // Keeps a NullEncipher set by a failed first run, rather than overwriting it with AES.
            if (encipher == null) encipher = new AesEncipher(aesKey, aesIv, false);
        } catch (Exception e) {
            String msg = "Could not initialize encryption. Public key is invalid. Please refer to documentation.";
            ulog(Config.TAG, msg);
            Log.e(Config.TAG, msg);

            eventQueue.add(new MetaEvent(29));
            encipher = new NullEncipher();
        }
    }

    public void setRestClientFactory(RestClientFactory restClientFactory) {
        // Unlike setAppClientFactory, the existing appClient stays until begin or
        // setAppServerEndpoint rebuilds it.
        this.restClientFactory = restClientFactory;
    }

    public void setScreenName(String screenName) {
        // Queues event 18 only when the name changes.
        if (this.currentScreenName == null || !this.currentScreenName.equals(screenName)) {
            this.currentScreenName = screenName;
            Map<String, String> map = new HashMap<>(2);
            map.put("name", this.currentScreenName);
            Event event = new Event(18, map);
            eventQueue.add(event);
        }
    }

    public void setUserId(String user) {
        sessionAttributes.setUserId(user);
    }

    public void showFeedbackActivity() {
        if (feedbackManager != null) {
            feedbackManager.showFeedbackActivity();
        }
    }

    void startNewSession(Context context) {
        startNewSession(context, null);
    }

    /**
     * Guarded by isStartSessionFinished. It resets startTime, prepares reporters, sensors and
     * cached options, and sends the startSession request; the shared handler takes over from
     * there.
     */
    void startNewSession(Context context, String lastSessionUrl) {
        if (!isStartSessionFinished) {
            log("Can't call more than 1 startSession in parallel");
            return;
        }

        log("Using LanviZa server endpoint: " + appServerEndpoint);

        isStartSessionFinished = false;
        log("Starting new session, " + this + ", previous session url = " + lastSessionUrl + ". 1.9.10");

        // Set before any event is built, because Event measures event times from this static
        // start.
        startTime = System.currentTimeMillis();
        Event.setSessionStartTime(startTime);

        analytics.setEventQueue(eventQueue);
        // stop muted the queue; this session's events are kept until the server starts it
        eventQueue.setMuted(false);

        appContext = context.getApplicationContext();

        // notify listeners, that new session is starting
        eventBus.dispatchOnStartNewSession(appContext);

        // Meta event 18 links this session to the previous one when a URL is known.
        if (lastSessionUrl != null) {
            eventQueue.addMetaEvent(18, "previousSessionUrl", lastSessionUrl);
        }

        // The context's class name serves as the first screen name; with an application context,
        // that is the Application class.
        setScreenName(context.getClass().getName());

        // start listen for crashes
        if (developerOptions.isTrue("enableCrashReporter", true)) {
            CrashHelper.install(this);
        } else {
            CrashHelper.uninstall();
        }

        // A new reporter for each session, using the current appClient. Pending stack traces and
        // feedback uploads start before the session request.
        crashReporter = new CrashReporter(appClient, stateProvider.filesDirPath());
        crashReporter.uploadStackTraces();

        FeedbackReporter.uploadFeedback(stateProvider.filesDirPath(), appClient);

        audioReporter = new AudioReporter(stateProvider);

        servicesManagerHolder = new ServicesManagerHolder(appContext);

        NetworkStatus.init(servicesManagerHolder.connectivityManager, servicesManagerHolder.wifiManager);

        // A fresh collector for each session; installHooks fills it later.
        sensorsCollectorTask = new SensorsCollectorTask();

        gpsLocationSensor = new GpsLocationSensor(eventQueue, servicesManagerHolder.locationManager);

        eventQueue.setPersistentLocation(stateProvider.filesDirPath());

        String optionsString = pullOptionsStringFromSharedPreferences(appContext);

        if (optionsString != null) {
            Log.d(Config.TAG, "Cached options was found '" + optionsString + "'");
        }

        // Cached options apply while the request is in flight, so the feedback manager installed
        // next uses them.
        setOptions(optionsString);

        installFeedbackManager();

        RequestParams params = new RequestParams(getBasicParams());
        params.put(Strings.START_TIME, String.valueOf(startTime));
        params.put(Strings.DEVICE_DATA, stateProvider.getDeviceData().toString());
        params.put(Strings.INSTALLER_PACKAGE_NAME, PackageUtils.getInstallerPackageName(appContext));
        params.put(Strings.WIFI, NetworkStatus.hasWifi() ? "on" : "off");
        params.put(Strings.IDENTITY, sessionAttributes.getIdentityParams());

        boolean didCrash = lastSessionCrashed.didLastSessionCrash(appContext);
        params.put(Strings.DID_LAST_SESSION_CRASH, didCrash ? "true" : "false");

        long lastSessionCrashedTime = lastSessionCrashed.lastSessionCrashedTime(appContext);
        if (lastSessionCrashedTime > 0) {
            // Example: a crash 90,500 ms ago sends 90.
            long timeSinceLastCrashMillis = System.currentTimeMillis() - lastSessionCrashedTime;
            long timeSinceLastCrashSecs = timeSinceLastCrashMillis / 1000;
            params.put(Strings.TIME_SINCE_LAST_CRASH, String.valueOf(timeSinceLastCrashSecs));
        }

        String metrics = developerOptions.get(Strings.METRICS);
        if (metrics != null) {
            params.put(Strings.METRICS, metrics);
        }

        String signature = PackageUtils.getPackageSignature(appContext);
        if (signature != null) {
            params.put(Strings.CERTIFICATE_SIGNATURE, signature);
        }

        // Tells the server this session's logs are encrypted. The runnable below queues the key
        // event again only if the session object has changed.
        if (encipher != null) {
            params.put(Strings.ENCRYPTED, "1");
        }
        if (sendEncryptionKeys != null) {
            sendEncryptionKeys.run();
        }

        appClient.startSession(params, startSessionResponseHandler);
    }

    public void stop() {
        if (stateProvider.isValidSession()) {
            // Meta event 19 marks a stop requested through the API, queued before stopSession
            // quits the queue.
            eventQueue.addMetaEvent(19);
        }
        stopSession();
    }

    /**
     * Runs one capture on the caller's thread, outside the 250 ms schedule.
     */
    public void takeScreenshot() {
        if (screenShotTask != null) {
            screenShotTask.run();
        }
    }

    public void trackMethod(String method) {
        analytics.trackMethod(method);
    }

    /**
     * User method to log events from application. This is called ulog() to avoid clashing with the private method
     * log() above.
     *
     * @param tag  tag of the log message
     * @param text message to log
     */
    public void ulog(String tag, String text) {
        // Records a level V line with the current wall-clock time, encrypted when an encipher
        // exists. Any failure is swallowed.
        if (eventQueue == null) {
            return;
        }

        try {
            long uniqueTime = System.currentTimeMillis();
            if (encipher != null) {
                eventQueue.add(new EncryptedLogEvent(uniqueTime, "V", tag, encipher.encrypt64(text.getBytes("UTF-8"))));
            } else {
                eventQueue.add(new LogEvent(uniqueTime, "V", tag, text));
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Removes the callbacks that begin registered on the Application.
     */
    void unregisterLifecycle() {
        if (appContext != null) {
            ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycle);
        }
    }

    /**
     * Holds managers for accessing system services.
     */
    private class ServicesManagerHolder {
        private final PackageManager packageManager;
        private final ActivityManager activityManager;
        private final TelephonyManager telephonyManager;
        private final SensorManager sensorManager;
        private final LocationManager locationManager;
        private final WifiManager wifiManager;
        private final ConnectivityManager connectivityManager;

        public ServicesManagerHolder(Context context) {
            this.packageManager = context.getPackageManager();
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    /**
     * Fires once when the cap elapses. Listeners get the cap in seconds (600,000 ms gives 600),
     * the capped event is queued, the collector runs one last time, its sensors are cleared and
     * the session stops.
     */
    private class SessionLengthCapTask extends TimerTask {
        @Override
        public void run() {
            log("Session is longer than limit of " + Math.floor(options.getSessionLengthCap()) + " seconds");
            for (SessionStateListener listener : sessionStateListeners) {
                listener.onSessionLengthReached(options.getSessionLengthCap() / 1000);
            }
            eventQueue.add(new SessionCappedEvent());
            sensorsCollectorTask.run();
            sensorsCollectorTask.removeAllSensors();
            stopSession();
        }
    }

    private class CheckCrashHandler extends TimerTask {
        @Override
        public void run() {
            // Installs this instance as the crash delegate again on the recorder timer's thread.
            CrashHelper.install(LanviZaImpl.this);
        }
    }

    /**
     * Sends a keep alive event every minute.
     */
    private class SendKeepAliveTask extends TimerTask {
        @Override
        public void run() {
            if (eventQueue == null) {
                return;
            }

            // Type 0 with no data is the keep-alive, and the flush sends it along with anything
            // else pending.
            Event keepAliveEvent = new Event(0);
            eventQueue.add(keepAliveEvent);
            eventQueue.flush();
        }
    }

    /**
     * Wraps every window decor view with a touch callback; the windows come from
     * WindowManagerHelper, which returns null when it can't list them.
     */
    private class InstallTouchHelperTask extends TimerTask {
        @Override
        public void run() {
            View[] views = WindowManagerHelper.getWindowDecorViews();
            if (views == null) {
                return;
            }

            for (View view : views) {
                TouchHelper.TouchHelperMuter muter = TouchHelper.installTouchCallback(view, eventQueue, options, hiddenViews);
                // an already wrapped window answers the no-op muter, which must not replace the real one
                if (muter != TouchHelper.noopMuter) touchMuter = muter;

                // View has just created and sensorsCollector was muted?
                if (sensorsCollectorTask.isMuted()) {
                    touchMuter.mute();
                }
            }
        }
    }

    /**
     * Turns raw log lines into log events: filters them, makes their timestamps unique and queues
     * them.
     */
    class TFLogListener implements LogListener {
        long lastLogTimestampMicro = 0;
        int distinctMicroSec = 0;
        RedundantLogsFilter redundantLogsFilter = new RedundantLogsFilter();

        /**
         * This method ensures that timestamp will be unique and not repeating.
         * To do that, timestamp converted to microseconds and incremented if it repeats previous timestamp.
         */

        double getUniqueTimeFromStartSessionSec(long logTimestampMilli, long sessionStartMillis) {
            // Example: a session start of 1,000 and three logs at 3,500 give 2,500,000, 2,500,001
            // and 2,500,002 µs, that is 2.5, 2.500001 and 2.500002 s. A log at 3,501 resets the
            // counter. A first log at exactly the session start matches the initial 0 and gets
            // 0.000001.
            long currentLogTimestampMicro = (logTimestampMilli - sessionStartMillis) * 1000;

            if (lastLogTimestampMicro == currentLogTimestampMicro) {
                ++distinctMicroSec; // first repeating value is 1
                currentLogTimestampMicro += distinctMicroSec;
            } else {
                distinctMicroSec = 0;
                lastLogTimestampMicro = currentLogTimestampMicro;
            }

            return currentLogTimestampMicro / 1000000.0;
        }

        @Override
        public void onLogFailure() {

            // A failing file reader is replaced by a logcat reader that uses this same listener. A
            // failing logcat reader has no fallback, so meta event 3 is queued and flushed.
            synchronized (session) {
                if (logReader instanceof LogFileReader) {
                    if (session == null) {
                        log("Don't start LogcatReader, there is no session!");
                        return;
                    }
                    log("LogFileReader fail, start LogcatReader");
                    logReader.quit();
                    logReader = new LogcatReader(this);
                    logReader.start();
                    log("Started a new log reader " + logReader);
                } else {
                    eventQueue.addMetaEvent(3);
                    eventQueue.flush();
                }
            }
        }

        @Override
        public void onNewLog(long logTimestampInMillis, String type, String tag, String text) {
            try {
                // Secure view id lines are used up here and not recorded; a text that isn't an
                // integer drops the line as well.
                if (TAG_LANVIZA_SECURE_VIEWID.equals(tag)) {
                    Integer viewId = Integer.valueOf(text);
                    hiddenViews.hide(viewId);
                    return;
                }
            } catch (Throwable ignored) {
                return;
            }

            try {
                // Ignore repeating logs
                if (!redundantLogsFilter.accept(type, tag, text)) {
                    return;
                }

                // filter log event if filter is provided and says to ignore it
                if (logEventFilter != null && !logEventFilter.accept(type, tag, text)) {
                    return;
                }

                // Ignore log events that is old logs, before session start
                if (logTimestampInMillis < stateProvider.getSessionStartTime()) {
                    return;
                }

                double onTimestampSec = getUniqueTimeFromStartSessionSec(logTimestampInMillis, stateProvider.getSessionStartTime());

                // Encrypts the log text when an encipher exists, the same way ulog does.
                if (encipher != null) {
                    eventQueue.add(new EncryptedLogEvent(onTimestampSec, type, tag, encipher.encrypt64(text.getBytes("UTF-8"))));
                } else {
                    eventQueue.add(new LogEvent(onTimestampSec, type, tag, text));
                }
            } catch (Throwable ignored) {
            }

        }
    }
}
