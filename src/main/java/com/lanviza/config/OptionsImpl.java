/*
 * A mutable holder implementing Options, with one private field per setting. The no-argument
 * constructor fills the fields with fixed defaults, and plain setters store new values without any
 * range check. The getters return the fields unchanged, so a read reflects the latest setter call.
 * toString formats most of the fields into one line of text.
 */
package com.lanviza.config;

public class OptionsImpl  implements Options {
	/**
	 * Default 80; setJpegQuality stores any int as given, with no clamp.
	 */
	private int jpegQuality;
	private boolean logcatEnabled;
	private boolean memoryEnabled;
	private boolean videoEnabled;
	private boolean videoOnlyWifiEnabled;
	private boolean cpuEnabled;
	private boolean phoneSignalEnabled;
	private boolean gpsEnabled;
	private boolean batteryEnabled;
	private boolean networkEnabled;
	private boolean shakeForFeedbackEnabled;
	private boolean hideUserInputEnabled;
	private boolean anrEnabled;
	private boolean recordOnBackgroundEnabled;
	private boolean userInteractionsEnabled;
	private boolean anonymousEnabled;
	private boolean testerEmailVerifyNeeded;
	/**
	 * Shares its name with its getter; setFeedbackFooterDisabled assigns it without this. because
	 * the parameter name differs.
	 */
	private boolean isFeedbackFooterDisabled;
	private boolean microphoneEnabled;
	private boolean recordAudioEnabled;
	private boolean wifiEnabled;
	private boolean recordViewTree;
	private boolean recordTextOnScreen;
	private boolean invalidateOnScreenshot;
	private boolean dataOnlyWifiEnabled;
	private boolean frontCameraVideoEnabled;
	private boolean invalidateNativescript;
	private boolean invalidateAppbar;
	/**
	 * Default 3; returned unchanged by getMaxShakesAllowed.
	 */
	private int maxShakesAllowed;
	private long screenshotInterval;
	private long sessionLengthCap;
	/**
	 * Despite its name, this backs getVideoScaling and setVideoScaling; default 1f.
	 */
	private float videoQuality;

	/**
	 * Every boolean starts false, so each switch stays off until its setter is called. The only
	 * other defaults are jpegQuality 80, videoQuality 1f, sessionLengthCap 900000,
	 * screenshotInterval 1000 and maxShakesAllowed 3.
	 */
	public OptionsImpl() {
		this.jpegQuality = 80;
		this.videoQuality = 1f;
		this.logcatEnabled = false;
		this.memoryEnabled = false;
		this.videoEnabled = false;
		this.videoOnlyWifiEnabled = false;
		this.dataOnlyWifiEnabled = false;
		this.cpuEnabled = false;
		this.phoneSignalEnabled = false;
		this.gpsEnabled = false;
		this.wifiEnabled = false;
		this.microphoneEnabled = false;
		this.recordAudioEnabled = false;
		this.batteryEnabled = false;
		this.networkEnabled = false;
		this.shakeForFeedbackEnabled = false;
		this.frontCameraVideoEnabled = false;
		this.hideUserInputEnabled = false;
		this.invalidateOnScreenshot = false;
		this.invalidateNativescript = false;
		this.invalidateAppbar = false;
		this.recordOnBackgroundEnabled = false;
		this.anonymousEnabled = false;
		this.testerEmailVerifyNeeded = false;
		this.anrEnabled = false;
		this.userInteractionsEnabled = false;
		this.recordViewTree = false;
		this.recordTextOnScreen = false;

		// The L suffix keeps both values long; 900000 is 900 times the 1000 interval.
		this.sessionLengthCap = 900000L;
		this.screenshotInterval = 1000L;
		this.maxShakesAllowed = 3;

		this.isFeedbackFooterDisabled = false;
	}

	public int getJpegQuality() {
		return jpegQuality;
	}

	@Override
	public int getMaxShakesAllowed() {
		return maxShakesAllowed;
	}

	public long getScreenshotInterval() {
		return screenshotInterval;
	}

	/**
	 * Returns 900000 unless setSessionLengthCap stored another value.
	 */
	public long getSessionLengthCap() {
		return sessionLengthCap;
	}

	/**
	 * Returns videoQuality, the field that setVideoScaling writes.
	 */
	public float getVideoScaling() {
		return videoQuality;
	}

	public boolean isAnonymousEnabled() {
		return anonymousEnabled;
	}

	public boolean isAnrEnabled() {
		return anrEnabled;
	}

	public boolean isBatteryEnabled() {
		return batteryEnabled;
	}

	public boolean isCpuEnabled() {
		return cpuEnabled;
	}

	public boolean isDataOnlyWifiEnabled() {
		return dataOnlyWifiEnabled;
	}

	/**
	 * Named in the negative, so the default false means the footer is not disabled.
	 */
	public boolean isFeedbackFooterDisabled() {
		return isFeedbackFooterDisabled;
	}

	public boolean isFrontCameraVideoEnabled() {
		return frontCameraVideoEnabled;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public boolean isHideUserInputEnabled() {
		return hideUserInputEnabled;
	}

	public boolean isInvalidateAppBarEnabled() {
		return invalidateAppbar;
	}

	public boolean isInvalidateNativescriptEnabled() {
		return invalidateNativescript;
	}

	public boolean isInvalidateOnScreenshotEnabled() {
		return invalidateOnScreenshot;
	}

	public boolean isLogcatEnabled() {
		return logcatEnabled;
	}

	public boolean isMemoryEnabled() {
		return memoryEnabled;
	}

	public boolean isMicrophoneEnabled() {
		return microphoneEnabled;
	}

	public boolean isNetworkEnabled() {
		return networkEnabled;
	}

	public boolean isPhoneSignalEnabled() {
		return phoneSignalEnabled;
	}

	public boolean isRecordAudioEnabled() {
		return recordAudioEnabled;
	}

	public boolean isRecordOnBackgroundEnabled() {
		return recordOnBackgroundEnabled;
	}

	public boolean isShakeForFeedbackEnabled() {
		return shakeForFeedbackEnabled;
	}

	public boolean isTesterEmailVerifyNeeded() {
		return testerEmailVerifyNeeded;
	}

	public boolean isUserInteractionsEnabled() {
		return userInteractionsEnabled;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public boolean isVideoOnlyWifiEnabled() {
		return videoOnlyWifiEnabled;
	}

	public boolean isWifiEnabled() {
		return wifiEnabled;
	}

	/**
	 * Like recordViewTree, named without the is prefix the other boolean getters use, matching
	 * Options.
	 */
	@Override public boolean recordTextOnScreen() {
		return recordTextOnScreen;
	}

	@Override public boolean recordViewTree() {
		return recordViewTree;
	}

	public void setAnonymousEnabled(boolean anonymousEnabled) {
		this.anonymousEnabled = anonymousEnabled;
	}

	public void setAnrEnabled(boolean anrEnabled) {
		this.anrEnabled = anrEnabled;
	}

	public void setBatteryEnabled(boolean batteryEnabled) {
		this.batteryEnabled = batteryEnabled;
	}

	public void setCpuEnabled(boolean cpuEnabled) {
		this.cpuEnabled = cpuEnabled;
	}

	public void setDataOnlyWifiEnabled(boolean dataOnlyWifiEnabled) {
		this.dataOnlyWifiEnabled = dataOnlyWifiEnabled;
	}

	/**
	 * Writes the field named like the getter isFeedbackFooterDisabled.
	 */
	public void setFeedbackFooterDisabled(boolean feedbackFooterDisabled) {
		isFeedbackFooterDisabled = feedbackFooterDisabled;
	}

	public void setFrontCameraVideoEnabled(boolean frontCameraVideoEnabled) {
		this.frontCameraVideoEnabled = frontCameraVideoEnabled;
	}

	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	public void setHideUserInputEnabled(boolean hideUserInputEnabled) {
		this.hideUserInputEnabled = hideUserInputEnabled;
	}

	public void setInvalidateAppBarEnabled(boolean invalidateAppbar) {
		this.invalidateAppbar = invalidateAppbar;
	}

	public void setInvalidateNativescriptEnabled(boolean invalidateNativescript) {
		this.invalidateNativescript = invalidateNativescript;
	}

	public void setInvalidateOnScreenshotEnabled(boolean invalidateOnScreenshot) {
		this.invalidateOnScreenshot = invalidateOnScreenshot;
	}

	/**
	 * No bounds check; a value outside 0 to 100 is returned as stored.
	 */
	public void setJpegQuality(int jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public void setLogcatEnabled(boolean logcatEnabled) {
		this.logcatEnabled = logcatEnabled;
	}

	public void setMaxShakesAllowed(int maxShakesAllowed) {
		this.maxShakesAllowed = maxShakesAllowed;
	}

	public void setMemoryEnabled(boolean memoryEnabled) {
		this.memoryEnabled = memoryEnabled;
	}

	public void setMicrophoneEnabled(boolean microphoneEnabled) {
		this.microphoneEnabled = microphoneEnabled;
	}

	public void setNetworkEnabled(boolean networkEnabled) {
		this.networkEnabled = networkEnabled;
	}

	public void setPhoneSignalEnabled(boolean phoneSignalEnabled) {
		this.phoneSignalEnabled = phoneSignalEnabled;
	}

	public void setRecordAudioEnabled(boolean recordAudioEnabled) {
		this.recordAudioEnabled = recordAudioEnabled;
	}

	public void setRecordOnBackgroundEnabled(boolean recordOnBackgroundEnabled) {
		this.recordOnBackgroundEnabled = recordOnBackgroundEnabled;
	}

	public void setRecordTextOnScreen(boolean recordTextOnScreen) {
		this.recordTextOnScreen = recordTextOnScreen;
	}

	public void setRecordViewTree(boolean recordViewTree) {
		this.recordViewTree = recordViewTree;
	}

	/**
	 * Zero or negative values are stored and returned as they are.
	 */
	public void setScreenshotInterval(long screenshotInterval) {
		this.screenshotInterval = screenshotInterval;
	}

	public void setSessionLengthCap(long sessionLengthCap) {
		this.sessionLengthCap = sessionLengthCap;
	}

	public void setShakeForFeedbackEnabled(boolean shakeForFeedbackEnabled) {
		this.shakeForFeedbackEnabled = shakeForFeedbackEnabled;
	}

	public void setTesterEmailVerifyNeeded(boolean testerEmailVerifyNeeded) {
		this.testerEmailVerifyNeeded = testerEmailVerifyNeeded;
	}

	public void setUserInteractionsEnabled(boolean userInteractionsEnabled) {
		this.userInteractionsEnabled = userInteractionsEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.videoEnabled = videoEnabled;
	}

	public void setVideoOnlyWifiEnabled(boolean videoOnlyWifiEnabled) {
		this.videoOnlyWifiEnabled = videoOnlyWifiEnabled;
	}

	/**
	 * Writes videoQuality, so getVideoScaling returns this exact float.
	 */
	public void setVideoScaling(float videoQuality) {
		this.videoQuality = videoQuality;
	}

	public void setWifiEnabled(boolean wifiEnabled) {
		this.wifiEnabled = wifiEnabled;
	}

	/**
	 * Placeholders and arguments must stay paired in order: %d for jpegQuality and the two longs,
	 * %b for the booleans. A short argument list makes String.format throw
	 * MissingFormatArgumentException, and a boolean under %d throws
	 * IllegalFormatConversionException. With defaults the text begins "Options{jpegQuality=80,
	 * logcatEnabled=false". maxShakesAllowed, videoQuality and several flags, such as
	 * frontCameraVideoEnabled, do not appear.
	 */
	@Override
	public String toString() {
		return String.format("Options{" +
			"jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, videoEnabled=%b, videoOnlyWifiEnabled=%b, " +
			"dataOnlyWifiEnabled=%b, cpuEnabled=%b, phoneSignalEnabled=%b, gpsEnabled=%b, wifiEnabled=%b, " +
			"microphoneEnabled=%b, batteryEnabled=%b, networkEnabled=%b, sessionLengthCap=%d," +
			"screenshotInterval=%d, shakeForFeedback=%b, hideUserInput=%b, recordOnBackground=%b, anonymousEnabled=%b, " +
			"testerEmailVerifyNeeded=%b, anrEnabled=%b, recordAudioEnabled=%b, userInteractionEnabled=%b" +
				"}" +
				"recordViewTree=%b, recordTextOnScreen=%b",
			jpegQuality, logcatEnabled, memoryEnabled, videoEnabled, videoOnlyWifiEnabled,
			dataOnlyWifiEnabled, cpuEnabled, phoneSignalEnabled, gpsEnabled, wifiEnabled,
			microphoneEnabled, batteryEnabled, networkEnabled, sessionLengthCap,
			screenshotInterval, shakeForFeedbackEnabled, hideUserInputEnabled, recordOnBackgroundEnabled, anonymousEnabled,
			testerEmailVerifyNeeded, anrEnabled, recordAudioEnabled, userInteractionsEnabled,
			recordViewTree, recordTextOnScreen
		);
	}
}
