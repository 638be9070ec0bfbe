/*
 * Uploads files that callers attach, under names unique within the session, once a session token
 * exists. onAttachFile runs attachFile, which filters each file by offline mode, existence, size
 * and the per-session count. It then reserves a name through getName and either queues an
 * UploadTask in tasks while no token is set or hands it to the single-thread executor.
 * onSessionStarted drains tasks into the executor, onStartSessionFailure switches to offline mode
 * and drops pending tasks, and onStopSession clears the executor and the reserved names. Each
 * UploadTask blocks its worker until the HTTP response finishes and, on success, adds an event
 * carrying the returned url to the event queue.
 */
package com.lanviza.modules.fileManager;

import android.content.Context;
import android.util.Log;

import com.lanviza.appState.AppStateProvider;
import com.lanviza.appState.LifecycleCallbacks;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.BoundedExecutor;
import com.lanviza.utils.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class FileManager extends LifecycleCallbacks {

    /**
     * Supplies the session (token and REST client) and the event queue, and is shared with every
     * UploadTask.
     */
    private final AppStateProvider stateProvider;
    /**
     * Names reserved in this session; getName checks it for collisions and attachFile uses its
     * size as the upload cap.
     */
    private final HashSet<String> fileNames;
    private final BoundedExecutor executor;
    /**
     * Tasks created before a session token exists, submitted in attach order by uploadFiles when
     * the session starts.
     */
    private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();

    /**
     * Set by setOfflineMode and not reset anywhere in this class, so after a failed session start
     * every later attach is dropped.
     */
    private boolean isOffline;

    public FileManager(AppStateProvider stateProvider) {

        this.stateProvider = stateProvider;
        this.isOffline = false;

        // single thread used to upload files
        this.executor = new BoundedExecutor(1);

        // hold names of files that are uploaded
        this.fileNames = new HashSet<String>();
    }

    /**
     * Upload 'file' to LanviZa under a unique name. When the application
     * runs in "offline" mode, 'file' will be discarded.
     *
     * @param file The file to be uploaded.
     */
    private void attachFile(File file) {

        if (file == null) {
            return;
        }

        if (isOffline) {
            Log.v("LanviZa", "Operating in offline mode. " + Strings.clean(file.getName()) + " will not be uploaded");
            return;
        }

        if (!file.exists()) {
            Log.v("LanviZa", "Will not upload file " + Strings.clean(file.getName()) + ": file does not exist.");
            return;
        }

        // Bytes are converted to MiB as a double; e.g. 20971520 bytes gives 20.0 and is rejected,
        // while exactly 15728640 bytes gives 15.0 and passes because the check is strictly
        // greater.
        double size = file.length();
        // 1048576 is the conversion of bytes to mib
        size /= 1048576;

        if (size > 15) {
            Log.v("LanviZa", "Will not upload file " + Strings.clean(file.getName()) + ": file exceeds maximum size of 15MB");
            return;
        }

        // Counts names reserved by getName, so failed or dropped uploads still use up one of the 5
        // slots; the set is cleared when the session stops.
        if (fileNames.size() == 5) {
            Log.v("LanviZa", "Will not upload file " + Strings.clean(file.getName()) + ": There is a maximum of 5 files that can be uploaded per session.");
            return;
        }

        String name = getName(file);
        UploadTask task = new UploadTask(name, file, stateProvider);
        // The token is only checked here; UploadTask reads it again when it runs, so a queued task
        // sends the token that exists once the session has started.
        if (stateProvider.session().getToken() == null) {
            tasks.add(task);
        } else {
            executor.execute(task);
        }

    }

    /**
     * Removes characters that are invalid in file names from the base name only and keeps the
     * extension, dot included, unchanged; e.g. "a:b?.txt" becomes "ab.txt".
     */
    private static String cleanFilename(String filename) {

        String name = filename(filename);
        String extension = extension(filename);

        // Strip characters that are not allowed in file names.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "");

        return String.format(Locale.US, "%s%s", name, extension);
    }

    /**
     * Returns the text from the last dot on, dot included, or an empty string when there is no dot
     * or the last dot sits before the last slash or backslash; e.g. "a.tar.gz" gives ".gz" and
     * "dir.v2/file" gives nothing.
     */
    private static String extension(String filename) {

        String extension = "";
        int i = filename.lastIndexOf('.');

        int p = Math.max(
                filename.lastIndexOf('/'),
                filename.lastIndexOf('\\'));

        if (i > p) {
            extension = filename.substring(i);
        }

        return extension;
    }

    /**
     * Uses the same dot and separator test as extension, so filename(x) followed by extension(x)
     * always rebuilds x.
     */
    private static String filename(String filename) {

        String name = filename;
        int i = filename.lastIndexOf('.');

        int p = Math.max(
                filename.lastIndexOf('/'),
                filename.lastIndexOf('\\'));

        // Only the part before the last dot is kept, and a name with no extension stays whole,
        // e.g. "notes" gives "notes" while "a.txt" gives "a".
        if (i > p) {
            name = filename.substring(0, i);
        }

        return name;
    }

    /**
     * With "a.txt" already reserved, the loop tries "a-0.txt", then "a-1.txt", and so on, taking
     * the first free one. Because attachFile allows at most 5 reserved names, at most 4 are taken
     * when this runs, so a free name turns up within the first 5 tries.
     */
    private String getName(File file) {
        String name = cleanFilename(file.getName());
        if (this.fileNames.contains(name)) {
            String prefix = filename(name);
            String suffix = extension(name);

            for (int i = 0; i < 100000; i++) {
                name = String.format(Locale.US, "%s-%d%s", prefix, i, suffix);
                if (!this.fileNames.contains(name)) {
                    break;
                }
            }
        }

        this.fileNames.add(name);
        return name;
    }

    /**
     * Drops uploads still waiting in the executor and frees all names, so the next session again
     * has 5 slots.
     */
    private void quit() {
        executor.clear();
        fileNames.clear();
    }

    private void setOfflineMode() {
        isOffline = true;
        // Pending tasks are dropped, so nothing attached before the failure is uploaded.
        tasks.clear();
    }

    /**
     * Clearing after submitting keeps the same tasks from being submitted again on a later session
     * start.
     */
    private void uploadFiles() {
        for (Runnable task : tasks) {
            executor.execute(task);
        }
        tasks.clear();
    }


    @Override
    public void onAttachFile(File file) {
        attachFile(file);
    }

    @Override
    public void onSessionStarted(Context context, JSONObject capturingOptions) {
        uploadFiles();
    }

    @Override
    public void onStartSessionFailure() {
        setOfflineMode();
    }

    @Override
    public void onStopSession() {
        quit();
    }

    /**
     * One upload of one file under its reserved name; the file is read when the task runs, and its
     * length is read again for the success event.
     */
    private static class UploadTask implements Runnable {

        private final String name;
        private final File file;
        private final AppStateProvider stateProvider;
        /**
         * Count of failed attempts, raised through reschedule from every failure path in run.
         */
        private int failures;

        UploadTask(String name, File file, AppStateProvider stateProvider) {
            this.name = name;
            this.file = file;
            this.stateProvider = stateProvider;
            this.failures = 0;
        }

        private void reschedule() {
            failures++;
        }

        @Override
        public void run() {

            try {

                // Client and token come from the session current at run time, not from when the
                // task was created.
                RestClient client = stateProvider.session().getRestClient();

                Log.v("LanviZa", "Uploading file " + Strings.clean(file.getAbsolutePath()) + " with name " + name);
                RequestParams files = new RequestParams();
                files.put("file", file);
                files.put("name", name);
                files.put("sessionToken", stateProvider.session().getToken());

                // The worker waits on this until the handler's onFinish fires, so the single
                // executor thread works through uploads one at a time.
                final CountDownLatch latch = new CountDownLatch(1);

                client.attachFile(files, new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable error, String response) {
                        Log.e("LanviZa", "Failed to upload file " + Strings.clean(name), error);
                        reschedule();
                    }

                    @Override
                    public void onFinish() {
                        latch.countDown();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject result = new JSONObject(response);
                            // getString throws when a key is missing, which the catch below counts
                            // as a failure; a status other than "fail" or "ok" is ignored.
                            String status = result.getString("status");

                            if (status != null && status.equals("fail")) {
                                String message = result.getString("message");
                                Log.v("LanviZa", "Failed to upload file " + Strings.clean(name) + " because " + Strings.clean(message));
                                reschedule();
                            }

                            if (status != null && status.equals("ok")) {
                                String url = result.getString("url");
                                Log.v("LanviZa", "File uploaded successfully " + Strings.clean(name));

                                HashMap<String, Object> map = new HashMap<String, Object>(4);
                                map.put("type", 23);
                                map.put("name", name);
                                map.put("url", url);
                                // The size goes out as the byte count in decimal text, e.g.
                                // "2048".
                                map.put("size", String.valueOf(file.length()));

                                Event event = new Event(16, map);
                                stateProvider.getEventQueue().add(event);

                            }
                        } catch (Exception e) {
                            Log.e("LanviZa", "Failed to upload meta event with url for file " + Strings.clean(name), e);
                            reschedule();
                        }
                    }
                });

                latch.await();

            } catch (Exception e) {
                Log.e("LanviZa", "Failed to upload file " + Strings.clean(name), e);
                reschedule();
            }

        }

    }

}
