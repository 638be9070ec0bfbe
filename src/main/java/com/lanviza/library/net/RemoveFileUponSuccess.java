/*
 * Removes the uploaded files from disk once the request succeeds. Only onSuccess is overridden, so
 * every failure path leaves the files in place.
 */
package com.lanviza.library.net;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.library.http.AsyncHttpResponseHandler;

import java.io.File;

/**
 * Deletes the given files once the upload succeeded; on failure they stay for the next retry.
 */
public class RemoveFileUponSuccess extends AsyncHttpResponseHandler {
    private final String[] paths;

    public RemoveFileUponSuccess(String... paths) {
        this.paths = paths;
    }

    @Override
    public void onSuccess(String content) {
        for (String path : paths) {
            File file = new File(path);
            // A path that no longer exists is skipped silently, so only a real failed delete is
            // logged.
            if (file.exists() && !file.delete()) {
                Log.w(Config.TAG, "Could not delete " + path);
            }
        }
    }
}
