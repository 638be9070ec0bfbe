/*
 * Turns a crash's string parameters into a JSON report, writes it under the files directory and
 * posts it, and later resends every report still on disk. Both upload paths end in send. send
 * picks the session or the anonymous endpoint and gives RemoveFileUponSuccess the stored file's
 * path, when there is one. The file suffix is the write time from System.currentTimeMillis, so
 * each crash gets its own file.
 */
package com.lanviza.crashhandler;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RemoveFileUponSuccess;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores each crash report as a "lanviza-crash.<ts>" file before sending it, because the process
 * is about to die; a stored report is deleted only once the server accepted it, so the next
 * session start sends whatever is left.
 */
public class CrashReporter {
    /**
     * The writer uses this prefix to name files, and the PrefixFilenameFilter reader uses it to
     * find them again.
     */
    private static final String FILE_PREFIX = "lanviza-crash.";

    private final RestClient client;
    private final String filesDirPath;

    public CrashReporter(RestClient client, String filesDirPath) {
        this.client = client;
        this.filesDirPath = filesDirPath;
    }

    /**
     * Runs on the crashing thread. A null session token sends the report as anonymous.
     */
    public void uploadStackTrace(String sessionToken, Map<String, String> params) {
        // Stays null when there is no files directory or the write failed; send then builds a
        // RemoveFileUponSuccess without a path.
        String path = null;
        try {
            JSONObject report = new JSONObject();
            report.put("sessionToken", sessionToken);
            // Null values are dropped before conversion, so the stored params hold only strings,
            // which uploadStackTraces reads back with getString.
            report.put("params", new JSONObject(withoutNulls(params)));
            if (filesDirPath != null) {
                File file = new File(filesDirPath, FILE_PREFIX + System.currentTimeMillis());
                FileUtils.writeEntireFileSafely(file, report.toString());
                path = file.getAbsolutePath();
            }
        } catch (Throwable t) {
            Log.e(Config.TAG, "Could not store crash report", t);
        }
        send(sessionToken, params, path);
    }

    /**
     * Sends every stored report again.
     */
    public void uploadStackTraces() {
        if (filesDirPath == null) {
            return;
        }
        File[] files = new File(filesDirPath).listFiles(new PrefixFilenameFilter(FILE_PREFIX));
        // listFiles returns null when the directory is missing or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Each file is handled on its own: a corrupt or unreadable one is logged and left in
            // place, and the loop moves on.
            try {
                JSONObject report = new JSONObject(FileUtils.readEntireFile(file));
                JSONObject stored = report.getJSONObject("params");
                Map<String, String> params = new HashMap<>();
                Iterator<String> keys = stored.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, stored.getString(key));
                }
                // put with a null token leaves the key out, so optString's null fallback brings
                // the null back and an anonymous report is resent anonymously.
                send(report.optString("sessionToken", null), params, file.getAbsolutePath());
            } catch (Throwable t) {
                Log.e(Config.TAG, "Could not read crash report " + file.getName(), t);
            }
        }
    }

    /**
     * Copies into a new map, leaving the caller's map untouched; params must not be null.
     */
    private static Map<String, String> withoutNulls(Map<String, String> params) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }

    private void send(String sessionToken, Map<String, String> params, String path) {
        if (client == null) {
            return;
        }
        RemoveFileUponSuccess handler = path == null ? new RemoveFileUponSuccess() : new RemoveFileUponSuccess(path);
        // Session reports go as a JSON string of the params; anonymous ones go as RequestParams,
        // which skips null values itself.
        if (sessionToken != null) {
            client.addCrashReportForSession(new JSONObject(withoutNulls(params)).toString(), sessionToken, handler);
        } else {
            client.addAnonymousCrashReport(new RequestParams(params), handler);
        }
    }
}
