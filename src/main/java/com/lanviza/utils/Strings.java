/*
 * Collects string constants so the rest of the SDK refers to protocol and lookup names in one
 * place, plus one helper that strips line breaks from text before it is logged. The values must
 * match exactly what the server and the inspected classes expect, since they are sent or looked up
 * as written.
 */
package com.lanviza.utils;

/**
 * Protocol names, parameter names, class names and log texts shared by the SDK.
 */
public final class Strings {
	// REST method names, sent as "?method="
	public static final String REST_METHOD_SESSION_START = "startSession";
	/**
	 * Each value is used verbatim as the method parameter, so renaming one changes the request the
	 * server receives.
	 */
	public static final String REST_METHOD_SESSION_RESUME = "resumeSession";
	public static final String REST_METHOD_ADD_EVENTS = "addEvents";
	public static final String REST_METHOD_ADD_SCREENSHOT = "addScreenshot";
	public static final String REST_METHOD_ADD_ENCRYPTED_SCREENSHOT = "addEncryptedScreenshot";
	public static final String REST_METHOD_ADD_USER_FEEDBACK = "addUserFeedback";
	public static final String REST_METHOD_ADD_ANONYMOUS_USER_FEEDBACK = "addAnonymousUserFeedback";
	public static final String REST_METHOD_ADD_AUDIO_RECORDING = "addAudioRecording";
	public static final String REST_METHOD_ADD_BUILD_INFO = "addBuildInfo";
	public static final String REST_METHOD_ADD_CRASHREPORT = "addCrashReport";
	public static final String REST_METHOD_ADD_ANONYMOUS_CRASH = "addAnonymousCrash";
	public static final String REST_METHOD_ATTACH_FILE = "attachFile";
	public static final String REST_METHOD_CLOSE_PREVIOUS_SESSION = "closePreviousSession";
	public static final String REST_METHOD_GET_DISTRIBUTION_STATUS = "getDistributionStatus";
	public static final String REST_METHOD_SET_USER_DATA = "setUserData";

	// Request parameter names
	public static final String TOKEN = "token";
	public static final String AGENT_VERSION = "agentVersion";
	public static final String VERSION = "version";
	public static final String FRAMEWORKS = "frameworks";
	public static final String START_TIME = "startTime";
	public static final String DEVICE_DATA = "deviceData";
	public static final String INSTALLER_PACKAGE_NAME = "installerPackageName";
	public static final String WIFI = "wifi";
	public static final String IDENTITY = "identity";
	public static final String DID_LAST_SESSION_CRASH = "didLastSessionCrash";
	public static final String TIME_SINCE_LAST_CRASH = "timeSinceLastCrash";
	/**
	 * Also the DeveloperOptions key of the metrics list.
	 */
	public static final String METRICS = "metrics";
	public static final String CERTIFICATE_SIGNATURE = "certificateSignature";
	public static final String ENCRYPTED = "encrypted";
	public static final String ACTIVITY_NAME = "activityName";

	// Redirect: fields of the start-session answer, and keys in the "lanviza.endpoint" preferences
	public static final String LANVIZA_REDIRECT_URL = "redirectUrl";
	public static final String LANVIZA_REDIRECT_EXPIRATION = "redirectExpiration";
	public static final String LANVIZA_REDIRECT_URL_KEY = "url";
	public static final String LANVIZA_REDIRECT_EXPIRATION_KEY = "expiration";

	// Class and field names looked up while capturing
	public static final String COM_GOOGLE_ADS_AD_VIEW = "com.google.android.gms.ads.AdView";
	/**
	 * Field names here are matched by reflection against the declared field, so the exact spelling
	 * matters.
	 */
	public static final String M_SURFACE_HOLDER = "mSurfaceHolder";
	public static final String AIR_WINDOW_SURFACE_VIEW = "com.adobe.air.AIRWindowSurfaceView";
	public static final String CORONA_SURFACE_VIEW = "com.ansca.corona.graphics.opengl.CoronaGLSurfaceView";
	public static final String UNITY_PLAYER_VIEW = "com.unity3d.player.UnityPlayer";
	/**
	 * The value is the JDK's ConcurrentLinkedQueue class name, kept alongside the Unity lookup.
	 */
	public static final String UNITY_CONCURRENT_LINKED_QUEUE_VIEW = "java.util.concurrent.ConcurrentLinkedQueue";

	// Log texts
	public static final String EXCEPTION_WHILE_DRAWING_SINGLE_VIEW = "Exception while drawing a single view";
	public static final String CONVERTING_M_SURFACE_HOLDER_TO_OUR_OWN_CLASS_FOR_THE_FIRST_TIME = "Converting mSurfaceHolder to our own class for the first time";
	/**
	 * Ends in a colon and a space, so an appended value reads as label and value.
	 */
	public static final String AIR_WINDOW_SURFACE_VIEW_IS_NOW_PATCHED = "AIRWindowSurfaceView is now patched: ";
	public static final String COULD_NOT_ALLOCATE_SCREENSHOT_BITMAP_OUT_OF_MEMORY_ERROR = "Could not allocate screenshot bitmap, out of memory error";
	public static final String EXCEPTION_WHILE_DRAWING_VIEW_TREE = "Exception while drawing view tree";
	public static final String BLACK_SCREENSHOT_IGNORING = "Black screenshot, ignoring";
	public static final String CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT = "Caught out of memory error in sendScreenshot";
	public static final String EXCEPTION_WHILE_TAKING_SCREENSHOT = "Exception while taking screenshot";

	/**
	 * Logcat command whose lines read "MM-dd HH:mm:ss.SSS L/tag( pid): text".
	 */
	public static final String LOGCAT_CMDLINE_TIME = "logcat -v time";

	/**
	 * No instances: the class only holds constants and a static helper.
	 */
	private Strings() {
	}

	/**
	 * Removes line breaks, so logged text cannot forge log lines; other text, such as file paths,
	 * comes back unchanged. Null stays null.
	 */
	public static String clean(String s) {
		// Carriage returns go first, then line feeds, so "a\r\nb" becomes "ab" and a lone "\n"
		// becomes the empty string.
		return s == null ? null : s.replace("\r", "").replace("\n", "");
	}
}
