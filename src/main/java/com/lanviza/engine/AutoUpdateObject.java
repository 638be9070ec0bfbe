/*
 * Drives an in-app upgrade prompt: setData stores the new-version details from a JSON object, and
 * showNewVersionDialog checks the device and manifest, then shows a Yes/No dialog. Yes opens
 * either AutoUpdateActivity or, on API levels above 25 without REQUEST_INSTALL_PACKAGES in the
 * manifest, a browser view of downloadUrl. Every failed check and every refusal calls reset and
 * reports one of the NO_UPGRADE_REASON codes through the listener's onError, while download
 * progress from AutoUpdateActivity is passed on to onDownloadStarted and onCompleted. setData must
 * succeed before showNewVersionDialog, because nothing is shown while isDataMissing is true.
 */
package com.lanviza.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.utils.DialogUtils;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateObject {

    /**
     * Error codes handed to AutoUpdateListener.onError; each failure path in this class passes
     * exactly one of them.
     */
    public static final int NO_UPGRADE_REASON_NO_ACTIVITY = 0;
    public static final int NO_UPGRADE_REASON_INTERNAL_ERROR = 1;
    public static final int NO_UPGRADE_REASON_USER_SELECTED_NO = 2;
    public static final int NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE = 3;
    public static final int NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS = 4;
    public static final int NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY = 5;
    public static final int NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION = 6;

    private final AutoUpdateListener listener;

    private AlertDialog newVersionDialog;
    private String appName;
    private String newVersion;
    private String upgradeUrl;
    /**
     * Starts true and turns false only after setData reads appName, newVersion and upgradeUrl;
     * while true, showNewVersionDialog returns without showing anything or calling the listener.
     */
    private boolean isDataMissing = true;
    private String downloadUrl;
    /**
     * Dialog-building step created by showNewVersionDialog and run at its end once every check has
     * passed.
     */
    private Runnable deferredDialogPrompt;

    public AutoUpdateObject(AutoUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Returns to the state before setData, so isDialogShouldBeVisible becomes false and a later
     * prompt needs fresh data; downloadUrl is not cleared here.
     */
    private void reset() {
        newVersionDialog = null;
        appName = null;
        newVersion = null;
        upgradeUrl = null;
        isDataMissing = true;
        deferredDialogPrompt = null;
    }

    /**
     * Opens the in-app upgrade screen; a null or finishing activity is reported as
     * NO_UPGRADE_REASON_NO_ACTIVITY instead.
     */
    private void startAutoUpdateActivity(final Activity activity) {

        if (activity == null || activity.isFinishing()) {
            Log.d(Config.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
            return;
        }

        // Registered on AutoUpdateActivity before the screen is started, so its outcomes reach
        // this object's listener: cancellations reset and report an error code, while download
        // start and completion are passed straight through.
        AutoUpdateActivity.setListener(new AutoUpdateActivity.AutoUpdateActivityListener() {
            @Override
            public void cancelUpdateBecauseOfPermissions() {
                reset();
                listener.onError(NO_UPGRADE_REASON_USER_CANCELLED_PERMISSIONS);
            }

            @Override
            public void onDownloadCompleted() {
                listener.onCompleted();
            }

            @Override
            public void onDownloadStarted() {
                listener.onDownloadStarted();
            }

            @Override
            public void updateCanceled() {
                reset();
                listener.onError(NO_UPGRADE_REASON_USER_CANCELLED_UPGRADE);
            }
        });

        Intent activityIntent = new Intent(activity, AutoUpdateActivity.class);
        // CLEAR_TASK together with NEW_TASK starts the upgrade screen as the root of a fresh task,
        // replacing whatever that task held.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activityIntent.putExtra("appName", appName);
        activityIntent.putExtra("newVersion", newVersion);
        activityIntent.putExtra("upgradeUrl", upgradeUrl);
        // This path always offers the upgrade as optional.
        activityIntent.putExtra("isUpgradeMandatory", false);

        activity.startActivity(activityIntent);
    }

    /**
     * Used when the app cannot install packages itself: hands downloadUrl to whichever app handles
     * ACTION_VIEW for that URI.
     */
    private void startAutoUpdateBrowserActivity(final Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            Uri uri = Uri.parse(downloadUrl).buildUpon().build();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            Log.d(Config.TAG, "Fail to update, there is no Activity");
            reset();
            listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
        }
    }

    public void dismissNewVersionDialog() {
        if (newVersionDialog == null) {
            return;
        }

        newVersionDialog.dismiss();
        newVersionDialog = null;
    }

    public String getUpgradeUrl() {
        return upgradeUrl;
    }

    /**
     * True while appName is set, that is from a successful setData until the user taps Yes or
     * reset runs.
     */
    public boolean isDialogShouldBeVisible() {
        return appName != null;
    }

    /**
     * appName, newVersion and upgradeUrl are required and throw JSONException when absent;
     * downloadUrl is optional.
     */
    public void setData(JSONObject data) {
        try {
            appName = data.getString("appName");
            newVersion = data.getString("newVersion");
            upgradeUrl = data.getString("upgradeUrl");
            // optString yields an empty string when the key is missing, which the API 25 check in
            // showNewVersionDialog treats as having no browser fallback.
            downloadUrl = data.optString("downloadUrl");
            isDataMissing = false;

        } catch (JSONException e) {
            // A failed parse reports NO_UPGRADE_REASON_INTERNAL_ERROR and keeps the dialog from
            // being shown.
            isDataMissing = true;
            Log.d(Config.TAG, "Fail to update, can parse data", e);
            listener.onError(NO_UPGRADE_REASON_INTERNAL_ERROR);
        }
    }

    /**
     * showNewVersionDialog shows a dialog regarding new version update
     *
     * @param activity pointer to Activity
     * @param isAppInBackground pass true if your app is in background
     */
    public void showNewVersionDialog(final Activity activity, final boolean isAppInBackground) {

        if (activity != null) {
            // The prompt is only prepared here; the checks below decide whether it runs.
            deferredDialogPrompt = new Runnable() {

                @Override
                public void run() {
                    // An app in the background gets no dialog and no listener callback.
                    if (isAppInBackground) {
                        return;
                    }

                    String message;
                    // The message tells the user when storage permission is still missing and will
                    // be requested.
                    if (!PermissionUtils.isStoragePermissionAvailable(activity)) {
                        message = "Would you like to download and install the new version? (Storage permission will be required)";
                    } else {
                        message = "Would you like to download and install the new version?";
                    }

                    newVersionDialog = DialogUtils.getDialogBuilder(activity)
                            .setTitle("New version is available")
                            .setMessage(message)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_popup_sync)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Same rule as the manifest check below: above API 25 an app
                                    // without REQUEST_INSTALL_PACKAGES in its manifest is sent to
                                    // the browser download, otherwise to AutoUpdateActivity.
                                    if (Build.VERSION.SDK_INT > 25) {
                                        if (!PackageUtils.isPermissionsListedInManifest(activity, "android.permission.REQUEST_INSTALL_PACKAGES")) {
                                            startAutoUpdateBrowserActivity(activity);
                                        } else {
                                            startAutoUpdateActivity(activity);
                                        }
                                    } else {
                                        startAutoUpdateActivity(activity);
                                    }

                                    // Only the dialog and appName are cleared, so
                                    // isDialogShouldBeVisible turns false while newVersion and
                                    // upgradeUrl stay readable through getUpgradeUrl.
                                    newVersionDialog = null;
                                    appName = null;
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    reset();
                                    listener.onError(NO_UPGRADE_REASON_USER_SELECTED_NO);
                                }
                            })
                            .create();

                    newVersionDialog.show();
                }
            };
        }

        // Without parsed data the prepared prompt is dropped and the call ends silently.
        if (isDataMissing) {
            deferredDialogPrompt = null;
            return;
        }

        // A background call may pass a null activity, since no dialog will be shown then.
        if (activity == null && !isAppInBackground) {
            Log.d(Config.TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            reset();
            listener.onError(NO_UPGRADE_REASON_NO_ACTIVITY);
            return;
        }

        // check the permissions & if AutoUpdateActivity was merge to Manifest
        if (Build.VERSION.SDK_INT > 25) {
            // Above API 25 the upgrade needs either the install permission or a downloadUrl for
            // the browser fallback; with neither, for example no permission and downloadUrl "", it
            // fails here.
            if (!PackageUtils.isPermissionsListedInManifest(activity, "android.permission.REQUEST_INSTALL_PACKAGES") && TextUtils.isEmpty(downloadUrl)) {
                Log.w(Config.TAG, "android.permission.REQUEST_INSTALL_PACKAGES is not listed in your Manifest, AutoUpdate will not be available. Please add <uses-permission android:name=\"android.permission.REQUEST_INSTALL_PACKAGES\"/>");
                reset();
                listener.onError(NO_UPGRADE_REASON_MISSING_REQUEST_INSTALL_PACKAGES_PERMISSION);
                return;
            }
        }

        // Checked even when the browser fallback would be used, so AutoUpdateActivity must be
        // declared in every case.
        if (!PackageUtils.isActivityAvailable(activity, AutoUpdateActivity.class)) {
            Log.w(Config.TAG, "AutoUpdateActivity is not listed in your Manifest, AutoUpdate will not be available. Please add <activity android:name=\"com.lanviza.activities.AutoUpdateActivity\"/>");
            reset();
            listener.onError(NO_UPGRADE_REASON_MISSING_AUTO_UPDATE_ACTIVITY);
            return;
        }

        if (deferredDialogPrompt != null) {
            deferredDialogPrompt.run();
        }
    }

    /**
     * Callbacks for the upgrade outcome; onError receives one of the NO_UPGRADE_REASON codes.
     */
    public interface AutoUpdateListener {

        void onCompleted();

        void onDownloadStarted();

        void onError(int errorCode);
    }
}
