/*
 * Builds one JSONObject of build, locale, display, carrier and memory facts from Build fields and
 * system services. Everything is read in a single try, so an exception stops collection at that
 * point and the partly filled object is still returned.
 */
package com.lanviza.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanviza.Config;

import org.json.JSONObject;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device, sent with startSession and crash reports.
 */
public class Device {

	public JSONObject getDeviceData(Context context) {
		JSONObject data = new JSONObject();
		try {
			data.put("manufacturer", Build.MANUFACTURER);
			data.put("model", Build.MODEL);
			data.put("brand", Build.BRAND);
			data.put("device", Build.DEVICE);
			data.put("osVersion", Build.VERSION.RELEASE);
			data.put("sdkInt", Build.VERSION.SDK_INT);
			// Only the first ABI in the list is sent; null when the list is empty.
			data.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null);
			data.put("locale", Locale.getDefault().toString());
			data.put("timeZone", TimeZone.getDefault().getID());

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			data.put("screenWidth", metrics.widthPixels);
			data.put("screenHeight", metrics.heightPixels);
			data.put("density", metrics.density);
			data.put("densityDpi", metrics.densityDpi);

			TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getSystemService can return null, so each service is checked before use.
			if (telephony != null) {
				data.put("carrier", telephony.getNetworkOperatorName());
			}

			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (activityManager != null) {
				ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memory);
				// totalMem is in bytes.
				data.put("totalRam", memory.totalMem);
			}
		} catch (Exception e) {
			Log.e(Config.TAG, "Could not read device data", e);
		}
		return data;
	}
}
