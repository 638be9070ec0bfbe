/*
 * Keeps the last screen seen before a crash and sends it when the next session starts. On a crash,
 * saveLastScreenshot writes up to three files in the app's files directory, all sharing one
 * session-token and timestamp suffix: a scaled JPEG, a map of upload parameters, and a JSON batch
 * holding the view node. On the next session, uploadLastScreenshot lists the screenshot files and
 * finds the matching parameter and view-node files by swapping the name prefix. It then hands each
 * file to a RestClient for the endpoint recorded at crash time, passing the file paths to
 * RemoveFileUponSuccess.
 */
package com.lanviza.modules.crash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.config.Options;
import com.lanviza.events.Event;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.modules.capture.BitmapAndViewNode;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;
import com.lanviza.utils.ViewNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastScreenshotReporter extends LifecycleCallbacks {
    private final AppStateProvider stateProvider;
    /**
     * The same sequence value is sent with the view-node event and with each uploaded screenshot.
     */
    private String screenshotSeq = "1000000";

    public LastScreenshotReporter(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    private static void log(String message) {
        Log.v(Config.TAG, message);
    }

    private static void log(String message, Throwable ex) {
        Log.e(Config.TAG, message, ex);
    }

    /**
     * Returns the names of files starting with "lanviza-last-screenshot". A null path, an
     * unreadable directory or an exception gives an empty array, never null, so callers can loop
     * without a check.
     */
    private String[] read() {
        String[] fileNames = new String[0];
        String absolutePath = stateProvider.filesDirPath();

        Log.v(Config.TAG, "Absolute path: " + absolutePath);
        if (absolutePath == null) {
            return fileNames;
        }

        try {
            File myCacheDir = new File(absolutePath + "/");
            fileNames = myCacheDir.list(new PrefixFilenameFilter("lanviza-last-screenshot"));
            if (fileNames != null && fileNames.length > 0) {
                log("Found " + fileNames.length + " screenshots");
            } else {
                log("No previous screenshot found");
                if (fileNames == null) {
                    // Directory is missing or unreadable
                    fileNames = new String[0];
                }
            }
        } catch (Exception ex) {
            log("Can't send old screenshot", ex);
        }

        return fileNames;
    }

    @Override
    public void onCrash(Context context, BitmapAndViewNode bitmapAndViewNode) {
        saveLastScreenshot(bitmapAndViewNode);
    }

    @Override
    public void onStartNewSession(Context context) {
        uploadLastScreenshot();
    }

    void saveLastScreenshot(BitmapAndViewNode bitmapAndViewNode) {
        if (null == bitmapAndViewNode) {
            return;
        }

        if (!stateProvider.isValidSession()) {
            log("SaveLastScreenshot can't work, no valid session");
            return;
        }

        if (!this.stateProvider.getOptions().isVideoEnabled()) {
            log("SaveLastScreenshot can't work, video is disabled");
            return;
        }

        long timestamp = System.currentTimeMillis();
        Bitmap bitmap = bitmapAndViewNode.getBitmap();
        ViewNode viewNode = bitmapAndViewNode.getViewNode();

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.reset();

        Options options = stateProvider.getOptions();

        int quality = options.getJpegQuality();
        // Both sides use the same scaling factor and are truncated to int; for example, 1080x1920
        // at 0.5 gives 540x960.
        int newWidth = (int) (bitmap.getWidth() * options.getVideoScaling());
        int newHeight = (int) (bitmap.getHeight() * options.getVideoScaling());

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);

        final byte[] jpegData = jpeg.toByteArray();

        // The name ends in ".<token>.<timestamp>". The parameter and view-node files below reuse
        // that exact suffix, so uploadLastScreenshot can pair them by swapping only the prefix.
        FileUtils.writeEntireFileSafely(new File(stateProvider.filesDirPath() + "/lanviza-last-screenshot." + stateProvider.session().getToken() + "." + timestamp), jpegData);

        Map<String, String> data = new HashMap<>(8);
        data.put("sessionToken", stateProvider.session().getToken());
        // This is a fresh clock reading, so it can differ slightly from the timestamp in the file
        // names.
        data.put("timestamp", String.valueOf(System.currentTimeMillis()));

        String activityName = (stateProvider.getCurrentActivityName() != null ? stateProvider.getCurrentActivityName() : "NONE");
        data.put(Strings.ACTIVITY_NAME, activityName);
        data.put("type", String.valueOf(0));
        // Records the crashing session's collector endpoint so the upload later goes to that same
        // endpoint, whatever client the new session uses.
        data.put("collector", stateProvider.session().getRestClient().getEndpoint());

        FileUtils.writeEntireFileSafely(new File(stateProvider.filesDirPath() + "/lanviza-screenshot-params." + stateProvider.session().getToken() + "." + timestamp), data);

        // The view node is optional; when it is missing or serialisation fails, only the JPEG and
        // parameter files exist.
        if (null != viewNode) {
            try {
                File file = new File(stateProvider.filesDirPath() + "/lanviza-last-viewnode." + stateProvider.session().getToken() + "." + timestamp);

                Map<String, Object> viewNodeEvent = new HashMap<>(2);
                viewNodeEvent.put("seq", screenshotSeq);
                viewNodeEvent.put("viewNode", viewNode);

                Event event = new Event(23, viewNodeEvent);
                JSONArray events = new JSONArray();
                events.put(event.toJSONObject());

                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("events", events);

                FileUtils.writeEntireFileSafely(file, jsonObject.toString());
            } catch (Throwable ignore) {
                // If anything goes wrong, we don't save this view node.
            }
        }
    }

    void uploadLastScreenshot() {
        String[] fileNames = read();

        for (String fileName : fileNames) {
            try {
                Log.v(Config.TAG, "Sending " + fileName);
                String fullPath = stateProvider.filesDirPath() + "/" + fileName;
                File file = new File(fullPath);
                byte[] jpegData = FileUtils.readEntireFileRaw(file);

                // For example, "lanviza-last-screenshot.tok.123" maps to
                // "lanviza-screenshot-params.tok.123" here and to "lanviza-last-viewnode.tok.123"
                // below.
                String paramsName = fileName.replace("lanviza-last-screenshot", "lanviza-screenshot-params");
                String paramsPath = stateProvider.filesDirPath() + "/" + paramsName;
                Map<String, String> data = (Map<String, String>) FileUtils.readObject(paramsPath);

                if (!data.containsKey("collector")) {
                    return;
                }

                String collectorEndpoint = data.get("collector");
                // The endpoint only selects the RestClient, so it is removed and not sent as a
                // screenshot parameter.
                data.remove("collector");

                RestClient restClient = stateProvider.getRestClientFactory().getRestClient(collectorEndpoint);

                String viewNodeFileName = fileName.replace("lanviza-last-screenshot", "lanviza-last-viewnode");
                String viewNodePath = stateProvider.filesDirPath() + "/" + viewNodeFileName;

                // A missing or unreadable view-node file is only logged; the screenshot is still
                // sent.
                try {
                    String viewNode = FileUtils.readEntireFile(new File(viewNodePath));
                    String token = data.get("sessionToken");
                    restClient.addEvents("20190715-49e061b", token, viewNode, new RemoveFileUponSuccess(viewNodePath));
                } catch (Exception viewNodeEx) {
                    log("Can't find a viewNode " + viewNodePath, viewNodeEx);
                }

                data.put("seq", screenshotSeq);
                // The screenshot and parameter file paths go to RemoveFileUponSuccess together;
                // the view-node path went separately with its own events request.
                restClient.addScreenshot(data, jpegData, new RemoveFileUponSuccess(file.getAbsolutePath(), paramsPath));
            } catch (Exception ex) {
                // A failure with one file is logged, and the loop moves on to the next name.
                log("Could not send last screenshot data from " + fileName, ex);
            }
        }
    }
}
