/*
 * Decides whether the SDK may write to external storage on the running API level.
 */
package com.lanviza.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtils {

	/**
	 * Whether external storage can be written: true below API 23 (granted at install) and from API
	 * 29 on (scoped storage, the permission is not used), otherwise whether it is granted.
	 */
	public static boolean isStoragePermissionAvailable(Context context) {
		// On API 26, for example, neither version test holds, so the runtime grant decides;
		// checkSelfPermission is reached only from API 23 on.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				|| context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
}
