/*
 * Reads facts about installed packages from PackageManager: label, target SDK, installer, signing
 * fingerprint, version, requested permissions, activities and launcher icon. Most methods look up
 * the calling app through its application context, while getAppName and getTargetSdkVersion accept
 * any package name. Lookup failures are swallowed and come back as null, 0 or an empty list rather
 * than as exceptions, so callers must check for those values. The signing fingerprint is formatted
 * by StringUtils.toColonSeparatedHexString.
 */
package com.lanviza.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackageUtils {

	public static String getPackageName(Context context) {
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * Returns the user-visible label, or null when the package is not installed or the lookup
	 * throws.
	 */
	public static String getAppName(PackageManager packageManager, String packageName) {
		String name = null;
		try {
			name = packageManager.getApplicationLabel(  packageManager.getApplicationInfo(packageName,0) ).toString();
		} catch (Throwable x) {

		}
		return name;
	}

	/**
	 * Returns 0 when the package cannot be found or the lookup throws, so 0 means the value is
	 * unknown.
	 */
	public static int getTargetSdkVersion(PackageManager packageManager, String packageName) {
		int targetSdkVersion = 0;
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
			targetSdkVersion = info != null ? info.targetSdkVersion : 0;
		} catch (Throwable x) {
			// nop
		}
		return targetSdkVersion;
	}

	/**
	 * Returns null when the platform reports no installer or the call throws.
	 */
	public static String getInstallerPackageName(Context context) {
		String installerPackageName = null;
		try {
			installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Throwable t) {
		}
		return installerPackageName;
	}

	/**
	 * Hashes the first signing certificate with SHA-1 (the "SHA" alias) and formats the 20-byte
	 * digest as lowercase hex pairs joined by colons, giving 59 characters such as "3a:f0:...".
	 * Only the first of several signatures is used, and a missing package or digest algorithm
	 * yields null.
	 */
	public static String getPackageSignature(Context context) {

		try {

			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures.length > 0) {
				Signature signature = signatures[0];
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				return StringUtils.toColonSeparatedHexString(md.digest());
			}

		} catch (PackageManager.NameNotFoundException ignored) {

		} catch (NoSuchAlgorithmException ignored) {

		}

		return null;
	}

	/**
	 * Returns the manifest versionName, or null on any failure.
	 */
	public static String getVersionName(Context context) {
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			return packageInfo.versionName;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Returns the manifest versionCode, or 0 on any failure.
	 */
	public static int getVersionCode(Context context) {
		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			return packageInfo.versionCode;
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * The list from Arrays.asList is fixed-size, so callers cannot add or remove entries. It is
	 * empty when the lookup fails or nothing is requested.
	 */
	public static List<String> getAppPermissions(Context context) {

		String[] permissions = new String[0];

		try {
			String packageName = context.getApplicationContext().getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			permissions = packageInfo.requestedPermissions;
		} catch (Throwable e) {
		}

		// requestedPermissions is null when the manifest requests none
		if (permissions == null) {
			permissions = new String[0];
		}

		return Arrays.asList(permissions);
	}

	/**
	 * Checks only whether the manifest requests the permission, not whether it has been granted.
	 */
	public static boolean isPermissionsListedInManifest(Context context, String permission) {
		List<String> manifestPermissions = getAppPermissions(context);
		return manifestPermissions.contains(permission);
	}

	/**
	 * Builds an explicit intent for the class and returns true when at least one activity resolves
	 * with MATCH_DEFAULT_ONLY.
	 */
	public static boolean isActivityAvailable(Context context, Class cls) {
		Intent intent = new Intent(context, cls);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return activities.size() > 0;
	}

	/**
	 * Loads the app icon at extra-high density by temporarily changing the density on the app's
	 * Resources, then restoring the saved configuration and metrics. Returns null if the package
	 * cannot be found.
	 */
	public static Drawable getAppIconDrawable(Context context) {

		Drawable drawable = null;
		PackageManager pm = context.getPackageManager();

		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(context), 0);

			Resources resources = pm.getResourcesForApplication(applicationInfo);

			Configuration defaultConfiguration = resources.getConfiguration();
			Configuration currentConfiguration = new Configuration(defaultConfiguration);

			DisplayMetrics currentMetrics = resources.getDisplayMetrics();
			// A copy, so the restore below passes the metrics from before the change.
			DisplayMetrics defaultMetrics = new DisplayMetrics();
			defaultMetrics.setTo(resources.getDisplayMetrics());

			// Raising the density before getDrawable makes resource lookup choose the xhdpi
			// variant of the icon, whatever the device density is.
			currentMetrics.densityDpi = DisplayMetrics.DENSITY_XHIGH; // 320
			resources.updateConfiguration(defaultConfiguration, currentMetrics);

			drawable = resources.getDrawable(applicationInfo.icon);
			// Restoring here makes later lookups through these Resources use the device density
			// again.
			resources.updateConfiguration(currentConfiguration, defaultMetrics);

		} catch (PackageManager.NameNotFoundException ignored) { }

		return drawable;
	}

	/**
	 * Returns the fully qualified class names of the declared activities. When the package
	 * declares none, the activities array is null and the loop throws; that exception is caught,
	 * so the result is an empty list.
	 */
	public static List<String> getAllActivities(Context context) {
		List<String> data = new ArrayList<String>();
		try {
			String packageName = getPackageName(context);
			PackageManager localPackageManager = context.getPackageManager();
			ActivityInfo[] activityinfo = localPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo a : activityinfo) {

				String name = a.name;

				data.add(name);
			}
		} catch (Exception ignored) {}
		return data;
	}
}
