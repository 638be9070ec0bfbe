/*
 * Read-only view of the settings: an int JPEG quality, a shake limit, two long durations, a float
 * video scaling and boolean switches for what gets captured and when. OptionsImpl implements it,
 * with defaults set in its constructor and a setter for each value.
 */
package com.lanviza.config;

public interface Options {
	int getJpegQuality();

	int getMaxShakesAllowed();

	long getScreenshotInterval();

	long getSessionLengthCap();

	/**
	 * In OptionsImpl this is backed by a field named videoQuality.
	 */
	float getVideoScaling();

	boolean isAnonymousEnabled();

	boolean isAnrEnabled();

	boolean isBatteryEnabled();

	boolean isCpuEnabled();

	boolean isDataOnlyWifiEnabled();

	boolean isFeedbackFooterDisabled();

	boolean isFrontCameraVideoEnabled();

	boolean isGpsEnabled();

	boolean isHideUserInputEnabled();

	boolean isInvalidateAppBarEnabled();

	boolean isInvalidateNativescriptEnabled();

	boolean isInvalidateOnScreenshotEnabled();

	boolean isLogcatEnabled();

	boolean isMemoryEnabled();

	boolean isMicrophoneEnabled();

	boolean isNetworkEnabled();

	boolean isPhoneSignalEnabled();

	boolean isRecordAudioEnabled();

	boolean isRecordOnBackgroundEnabled();

	boolean isShakeForFeedbackEnabled();

	boolean isTesterEmailVerifyNeeded();

	boolean isUserInteractionsEnabled();

	boolean isVideoEnabled();

	boolean isVideoOnlyWifiEnabled();

	boolean isWifiEnabled();

	boolean recordTextOnScreen();

	boolean recordViewTree();
}
