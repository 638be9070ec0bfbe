/*
 * Builds its screen in code, downloads the APK on a worker thread and enables Install once the
 * file is complete. Installing goes through a PackageInstaller session, and the session's result
 * comes back to this same activity as a new intent. The static listener is shared by every
 * instance and must be set before the activity starts. It hears when the download starts and
 * completes, and gets at most one cancel notice: either the permission one or the generic one from
 * onDestroy. The volatile destroyed flag is how the worker thread learns that the screen is gone.
 */
package com.lanviza.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanviza.Config;
import com.lanviza.utils.PermissionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK from the "upgradeUrl" extra and offers to install it. Storage
 * permission is asked first when missing. Every way out without installing (cancel, back, denied
 * permission) is reported to the listener, which restarts the session without the upgrade.
 */
public class AutoUpdateActivity extends Activity {
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final String ACTION_INSTALL_RESULT = "com.lanviza.activities.AutoUpdateActivity.INSTALL_RESULT";

    /**
     * Static so the SDK can set it before launching the activity without passing an object through
     * the intent; a later setListener replaces it for all instances.
     */
    private static AutoUpdateActivityListener listener;

    private String upgradeUrl;
    private boolean isUpgradeMandatory;
    private File apkFile;
    /**
     * Set once the listener was told the update is cancelled, so it is told only once.
     */
    private boolean isCancelReported = false;
    /**
     * Volatile because the download thread reads it in its copy loop while the UI thread sets it
     * in onDestroy.
     */
    private volatile boolean destroyed = false;

    private TextView statusText;
    private ProgressBar progressBar;
    private Button installButton;

    public static void setListener(AutoUpdateActivityListener autoUpdateActivityListener) {
        listener = autoUpdateActivityListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        upgradeUrl = intent.getStringExtra("upgradeUrl");
        isUpgradeMandatory = intent.getBooleanExtra("isUpgradeMandatory", false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);

        TextView title = new TextView(this);
        title.setText("Updating " + intent.getStringExtra("appName") + " to version " + intent.getStringExtra("newVersion"));
        title.setTextSize(18);
        layout.addView(title);

        statusText = new TextView(this);
        layout.addView(statusText);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        layout.addView(progressBar);

        installButton = new Button(this);
        installButton.setText("Install");
        installButton.setEnabled(false);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                install();
            }
        });
        layout.addView(installButton);

        // A mandatory upgrade cannot be cancelled.
        if (!isUpgradeMandatory) {
            Button cancelButton = new Button(this);
            cancelButton.setText("Cancel");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            layout.addView(cancelButton);
        }
        setContentView(layout);

        // When the permission is already held, the download starts at once. On API 23 and later
        // the permission is requested at runtime, and the answer arrives in
        // onRequestPermissionsResult. Below 23 permissions are granted at install time, so a
        // missing one cannot be asked for and the update is cancelled.
        if (PermissionUtils.isStoragePermissionAvailable(this)) {
            startDownload();
        } else if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        } else {
            cancelBecauseOfPermissions();
        }
    }

    private void cancelBecauseOfPermissions() {
        // Set before finish so the onDestroy that follows does not also send updateCanceled.
        isCancelReported = true;
        if (listener != null) {
            listener.cancelUpdateBecauseOfPermissions();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // For a mandatory update the back key is ignored, matching the missing Cancel button.
        if (!isUpgradeMandatory) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Only a real finish counts as a cancel; a destroy caused by a configuration change does
        // not. Cancel, back and any other finish that was not already reported end up here.
        if (isFinishing() && !isCancelReported) {
            isCancelReported = true;
            if (listener != null) {
                listener.updateCanceled();
            }
        }
    }

    /**
     * The installer answers through the PendingIntent given to commit; it either asks for the
     * user's confirmation or reports the outcome.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!ACTION_INSTALL_RESULT.equals(intent.getAction())) {
            return;
        }
        // A missing status defaults to failure, so an intent without extras shows the failure
        // text.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system needs the user's confirmation. The wrapped intent opens the install
            // prompt, and the final status arrives later as another new intent.
            startActivity((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            statusText.setText("Installation failed: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // An empty result array, which an interrupted request can give, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startDownload();
        } else {
            cancelBecauseOfPermissions();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Hands the APK to the system package installer in one session (API 21+, needs
     * REQUEST_INSTALL_PACKAGES from API 26).
     */
    private void install() {
        // Reached only through the Install button, which is enabled only after a completed
        // download has set apkFile.
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            PackageInstaller.Session session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(apkFile);
            // The declared size is the file's length, so the installer knows how many bytes to
            // expect; fsync flushes them before the streams close.
            OutputStream out = session.openWrite("update.apk", 0, apkFile.length());
            try {
                copy(in, out);
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }

            // SINGLE_TOP delivers the installer's answer to this running instance through
            // onNewIntent instead of stacking a new activity on top.
            Intent result = new Intent(this, AutoUpdateActivity.class).setAction(ACTION_INSTALL_RESULT).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The installer fills in the status extras, so the PendingIntent must be mutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across attempts and
            // refreshes its extras. The session handle is closed right after commit.
            session.commit(PendingIntent.getActivity(this, 0, result, flags).getIntentSender());
            session.close();
            statusText.setText("Installing...");
        } catch (Exception e) {
            Log.e(Config.TAG, "Could not install the update", e);
            statusText.setText("Installation failed: " + e.getMessage());
        }
    }

    private void onDownloadFinished(final File file, final Exception error) {
        // Posted to the UI thread because views may only be touched there; a result that arrives
        // after destruction is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (error != null) {
                    statusText.setText("Download failed: " + error.getMessage());
                    return;
                }
                // apkFile is set before the button is enabled, so install never sees a null file.
                apkFile = file;
                progressBar.setProgress(100);
                statusText.setText("Download complete. Tap Install to update.");
                installButton.setEnabled(true);
                if (listener != null) {
                    listener.onDownloadCompleted();
                }
            }
        });
    }

    /**
     * Downloads on a worker thread into the app's own external files (or cache) directory.
     */
    private void startDownload() {
        if (listener != null) {
            listener.onDownloadStarted();
        }
        statusText.setText("Downloading...");

        // getExternalFilesDir returns null when shared storage is unavailable, so the cache
        // directory is used instead; the fixed name means each download overwrites the previous
        // one.
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(dir != null ? dir : getCacheDir(), "update.apk");

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(upgradeUrl).openConnection();
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    // Any non-2xx code fails the download; for example 404 / 100 = 4, which gives
                    // "HTTP 404".
                    if (connection.getResponseCode() / 100 != 2) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    // getContentLength is -1 when the server sends no length; the bar then does
                    // not move until the download completes.
                    final int total = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int read;
                        // Checking destroyed stops the copy as soon as the screen is gone;
                        // onDownloadFinished then discards the partial result.
                        while (!destroyed && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (total > 0) {
                                // done is a long, so done * 100 cannot overflow; for example
                                // 500000 of 2000000 bytes gives 25.
                                progressBar.setProgress((int) (done * 100 / total));
                            }
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                    onDownloadFinished(file, null);
                } catch (Exception e) {
                    Log.e(Config.TAG, "Could not download the update", e);
                    // Errors end up here, including a null or malformed upgradeUrl, and are shown
                    // in the status text.
                    onDownloadFinished(null, e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "lanviza-auto-update").start();
    }

    /**
     * Reports the update's progress back to the SDK.
     */
    public interface AutoUpdateActivityListener {

        void cancelUpdateBecauseOfPermissions();

        void onDownloadCompleted();

        void onDownloadStarted();

        /**
         * Sent at most once per activity, when it finishes for any reason other than a denied
         * permission.
         */
        void updateCanceled();
    }
}
