/*
 * Builds framework AlertDialog builders for an activity in the light device-default alert theme,
 * leaving title, content and buttons to the caller.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils {

	/**
	 * A framework alert builder with the device's default alert theme.
	 */
	public static AlertDialog.Builder getDialogBuilder(Activity activity) {
		return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}
}
