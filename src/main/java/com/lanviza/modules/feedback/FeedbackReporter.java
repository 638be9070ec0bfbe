/*
 * Stores user feedback on disk and uploads it later. writeFeedbackToDisk saves the data map as
 * JSON, plus an optional screenshot, under names that share one millisecond timestamp.
 * uploadFeedback lists every "lanviza-feedback" file, processes only the data files and
 * re-attaches the screenshot with the same timestamp. It sends the result as session feedback or
 * anonymous feedback, depending on whether a sessionToken key is present. feedbackCount counts
 * pending data files from the same listing.
 */
package com.lanviza.modules.feedback;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackReporter {

    /**
     * Only data files are counted, since screenshot files share the same "lanviza-feedback"
     * prefix.
     */
    public static int feedbackCount(String filePath) {
        int count = 0;
        String[] fileNames = read(filePath);

        if (null != fileNames) {
            for (String file : fileNames) {
                if (file.contains(".data.")) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Returns the text after the last dot, which for these names is the timestamp; for example,
     * "lanviza-feedback.data.123" gives "123". With no dot, lastIndexOf gives -1 and the whole
     * name comes back.
     */
    private static String getFileExtension(File file) {
        String name = file.getName();
        try {
            return name.substring(name.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return "";
        }
    }

    private static void log(String message) {
        Log.v(Config.TAG, message);
    }

    private static void log(String message, Throwable ex) {
        Log.e(Config.TAG, message, ex);
    }

    /**
     * Returns null when the path is null or listing fails, but an empty array when no files match;
     * both callers check for null.
     */
    private static String[] read(String filePath) {
        log("Absolute path: " + filePath);

        if (null == filePath) {
            return null;
        }

        String[] fileNames = null;

        try {
            File dir = new File(filePath + "/");
            fileNames = dir.list(new PrefixFilenameFilter("lanviza-feedback"));
            if (null != fileNames && fileNames.length > 0) {
                log("Found " + fileNames.length + " feedback");
            } else {
                log("No previous feedback found");
            }
        } catch (Exception ex) {
            log("Can't send old feedback", ex);
        }

        return fileNames;
    }

    public static void uploadFeedback(String filePath, RestClient client) {
        String[] fileNames = read(filePath);
        if (null == fileNames) {
            return;
        }

        // Screenshot files are listed too, but the data-file check below skips them; each data
        // file pulls in its own screenshot.
        for (String fileName : fileNames) {
            try {
                log("Sending " + fileName);
                File file = new File(filePath + "/" + fileName);

                // File is feedback data
                if (fileName.contains("lanviza-feedback.data.")) {
                    String extension = getFileExtension(file);
                    String feedbackJson = FileUtils.readEntireFile(file);

                    log("Read this from file: '" + feedbackJson + "'");

                    RequestParams params = new RequestParams();

                    JSONObject feedback = new JSONObject(feedbackJson);
                    Iterator<?> keys = feedback.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Each top-level JSON key is copied into the request parameters.
                        params.put(key, feedback.getString(key));
                    }

                    // Add screenshot, if it exists
                    File screenshotFile = new File(filePath + "/lanviza-feedback.screenshot." + extension);
                    if (screenshotFile.exists()) {
                        byte[] screenshotData = FileUtils.readEntireFileRaw(screenshotFile);
                        if (screenshotData != null) {
                            ByteArrayInputStream jpegByteStream = new ByteArrayInputStream(screenshotData);
                            params.put("screenshot", jpegByteStream);
                        }
                    }

                    // The presence of sessionToken, not its value, picks between the session and
                    // anonymous endpoints.
                    if (feedback.has("sessionToken")) {
                        log("Sending feedback with sessionToken " + feedback.getString("sessionToken"));
                        // Both paths are passed even when no screenshot file exists.
                        client.addUserFeedback(params, new RemoveFileUponSuccess(file.getAbsolutePath(),
                                screenshotFile.getAbsolutePath()));
                    } else {
                        log("Sending anonymous feedback");
                        client.addAnonymousUserFeedback(params, new RemoveFileUponSuccess(file.getAbsolutePath(),
                                screenshotFile.getAbsolutePath()));
                    }
                }
            } catch (Exception ex) {
                // An unreadable or malformed file is logged and skipped; the remaining files are
                // still sent.
                log("Could not read stack feedback data from " + fileName, ex);
            }
        }
    }

    public static void writeFeedbackToDisk(Map<String, String> data, byte[] screenshotData, String absolutePath) {
        // This one timestamp ties the data file to its screenshot, and uploadFeedback rebuilds the
        // screenshot name from the data file's suffix.
        long timestamp = System.currentTimeMillis();

        JSONObject o = new JSONObject(data);

        FileUtils.writeEntireFileSafely(new File(absolutePath + "/lanviza-feedback.data." + timestamp),
                o.toString().getBytes());

        // Without screenshot data only the data file is written, and the upload then sends the
        // feedback alone.
        if (null != screenshotData) {
            FileUtils.writeEntireFileSafely(new File(absolutePath + "/lanviza-feedback.screenshot." + timestamp),
                    screenshotData);
        }
    }

}
