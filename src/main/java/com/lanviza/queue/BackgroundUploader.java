/*
 * Uploads persisted event files from the app's files directory, oldest first, one per turn on a
 * background handler thread. Each turn of uploadNextFile takes the head of the queue under lock
 * and sends it. Anonymous files first start a server session, which renames the queued files to
 * the returned server token. Named files resume their session to learn an endpoint, then their
 * contents are posted there. Response handlers put a file back at the head, delete it after
 * success, or post the next turn, and they share the queue, the endpoint map, the byte counters
 * and the error flag with the runnable. start() relies on the handler that the constructor creates
 * only when a files directory exists.
 */
package com.lanviza.queue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.engine.SessionAsset;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drains persisted "lanviza-events" files one at a time, oldest first, on a dedicated handler
 * thread. The next file is taken only after the current upload succeeds or a session start or
 * resume sends the file back to the head of the queue.
 */
public class BackgroundUploader {

    /**
     * Head is the next file to send. Response handlers push files back at index 0, and the
     * runnable and handlers make their changes while holding lock.
     */
    private Vector<File> filesToUpload = new Vector<File>();
    /**
     * Sum of file lengths found by the last refresh, reduced when anonymous files are dropped
     * after a start-session reply with code 101.
     */
    private long totalBytesToUpload = 0;
    /**
     * Grows by each file's length after a successful events upload and is reset to zero by
     * refreshFileList.
     */
    private long totalBytesUploaded = 0;
    private JSONObject deviceData;
    private File persistentPath;

    private Handler handler;

    /**
     * Shared monitor for changes to filesToUpload made by the runnable and the response handlers.
     */
    private final Object lock = new Object();

    /**
     * Set by every failure path shown; nothing here sets it back to false.
     */
    private boolean error = false;
    private AppStateProvider provider;

    /**
     * Filled by OnSessionResumedHandler; once a named token is present, its files go straight to
     * addEvents without another resume.
     */
    private HashMap<String, String> tokenToEndpoint = new HashMap<String, String>();

    /**
     * Constructor
     *
     * @param context
     */
    public BackgroundUploader(Context context, AppStateProvider provider) {
        // Device data is read once here and sent with every anonymous start-session request.
        this.deviceData = provider.getDeviceData();
        this.provider = provider;

        // for user files
        persistentPath = context.getFilesDir();
        Log.d(Config.TAG, "BackgroundUploader: persistentPath=" + persistentPath);
        // With no files directory, no queue is built and handler stays null.
        if (persistentPath != null) {
            refreshFileList();
            HandlerThread thread = new HandlerThread("lanviza-background-uploader", 1);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Walks from the tail, which holds the newest files after sorting by modification time, and
     * returns the newest queued file of that token, or null if none matches.
     */
    private File findLastFileOfSession(String token) {
        for (int i = filesToUpload.size()-1; i >= 0; i--) {
            String tokenFromAbsolutePath = getTokenFromFilename(filesToUpload.get(i));
            if (tokenFromAbsolutePath.equals(token)) {
                return filesToUpload.get(i);
            }
        }
        return null;
    }

    /**
     * Uses the newest file's modification time as the session's end, e.g. start 1000 and
     * lastModified 61000 give 60000, and 0 when lastModified is 0. The file being sent was already
     * removed by uploadNextFile, so for a single-file session firstFile supplies the time.
     */
    @SuppressWarnings("ConstantConditions")
    private long getSessionDurationByToken(long startTime, File firstFile, String token) {
        File file = findLastFileOfSession(token);
        file = file != null ? file : firstFile;
        long millis = file.lastModified();
        return millis > 0 ? millis - startTime : 0;
    }

    private String getTokenFromFilename(File file) {
        String absolutePath = file.getAbsolutePath();
        // The match is taken on the full path, so the name itself must begin with
        // "lanviza-events.".
        int startIndexOfName = absolutePath.lastIndexOf("/lanviza-events.");
        if (startIndexOfName >=  0) {
            // For ".../lanviza-events.abc.1", s points just past the prefix and the token is
            // "abc", the text up to the next dot. A name with no dot after the token gives null.
            int s = startIndexOfName + "/lanviza-events.".length();
            int endIndexOfName = absolutePath.indexOf('.', s);
            if (endIndexOfName > 0) {
                return absolutePath.substring(s, endIndexOfName);
            }
        }

        Log.e(Config.TAG, "Could not parse token from " + Strings.clean(absolutePath));
        return  null;
    }

    /**
     * Rebuilds the queue from scratch from files whose names start with "lanviza-events". When
     * listFiles returns null, the old queue and counters are kept.
     */
    private void refreshFileList() {
        File[] list = persistentPath.listFiles(new PrefixFilenameFilter("lanviza-events"));
        if (list == null)
            return;

        // Oldest first, so events go out in the order they were written.
        list = sortByModificationTime(list);

        filesToUpload = new Vector<File>();

        long total = 0;
        for (File file : list) {
            Log.d(Config.TAG,  "Found file: " + file + ": " + file.length() + " bytes");
            total += file.length();
            filesToUpload.add(file);
        }

        Log.v(Config.TAG, "Total of " + total + " bytes are waiting to be sent");
        totalBytesUploaded = 0;
        totalBytesToUpload = total;

    }

    /**
     * Sends the given file to the server asynchronously, starting or resuming its session first when needed.
     *
     * @param file file to send
     */
    private void sendPersistentFile(File file) {

        try {
            String token = getTokenFromFilename(file);
            // A null token from an unparseable name throws here; the catch below drops that file
            // from the queue, flags the error and goes on with the next file.
            if (token.startsWith("anonymous-")) {
                sendPersistentFileAnonymous(file);
            } else {
                sendPersistentFileNamed(file);
            }

        } catch (Throwable ex) {
            Log.e(Config.TAG, "Exception while reading " + Strings.clean(file.getAbsolutePath()), ex);
            error = true;
            // Posting the next turn keeps one unreadable file from stalling the rest of the queue.
            handler.post(uploadNextFile);
        }
    }

    /**
     * Anonymous tokens have the form "anonymous-<startTime>", e.g. "anonymous-1000" gives start
     * time "1000". A non-numeric remainder makes Long.valueOf throw, and the caller's catch
     * handles it.
     */
    private void sendPersistentFileAnonymous(File file) {
        String token = getTokenFromFilename(file);
        String startTime = token.substring("anonymous-".length());
        Log.v(Config.TAG, "Found an anonymous disk event file to be uploaded: " + Strings.clean(token) + ", with start time " + Strings.clean(startTime));

        long duration = getSessionDurationByToken(Long.valueOf(startTime), file, token);

        SessionAsset sessionAsset = provider.sessionAsset();
        RestClient restClient = new RestClient(sessionAsset.getServerEndpoint());

        // The request token is built from four session asset values joined by dashes, not from the
        // file's token.
        String anonymousToken = sessionAsset.getTesterId() + "-" +
                sessionAsset.getProjectId() + "-" +
                sessionAsset.getBuildId() + "-" +
                sessionAsset.getSecret();

        RequestParams params = new RequestParams();
        params.put(Strings.TOKEN, anonymousToken);
        params.put(Strings.START_TIME, startTime);
        params.put("duration", String.valueOf(duration));
        params.put(Strings.DEVICE_DATA, deviceData.toString());
        params.put(Strings.VERSION, String.valueOf(2));
        params.put("isOffline", "1");
        params.put("wifi", NetworkStatus.hasWifi() ? "on" : "off");
        params.put(Strings.AGENT_VERSION, "20190715-49e061b");

        // Put the file back at the head of the queue; once the session is started
        // its files are renamed to the server token and uploaded
        synchronized (lock) {
            filesToUpload.add(0, file);
        }

        // The handler keeps the anonymous token so that, on success, it can rename every queued
        // file that carries it.
        restClient.startSession(params, new StartSessionHandler(token));
    }

    private void sendPersistentFileNamed(File file) throws IOException {
        String token = getTokenFromFilename(file);
        // File is for a named session

        if (tokenToEndpoint.containsKey(token)) {
            // Endpoint known: the whole file is read into memory and posted as events, and
            // MyHandler deletes it only after success. An IOException while reading goes to the
            // catch in sendPersistentFile.
            String endpoint = tokenToEndpoint.get(token);
            String content = FileUtils.readEntireFile(file);

            Log.v(Config.TAG, "Sending persistent file to endpoint " + Strings.clean(endpoint));

            RestClient restClient = new RestClient(endpoint);
            restClient.addEvents("20190715-49e061b", token, content, new MyHandler(file));
        } else {

            // Endpoint unknown: nothing is uploaded in this turn. The resume reply stores the
            // endpoint and re-queues the file, so the next turn takes the branch above.
            Log.d(Config.TAG, "Resuming session for token " + Strings.clean(token));

            RequestParams params = new RequestParams();
            params.put("sessionToken", token);
            SessionAsset sessionAsset = provider.sessionAsset();
            RestClient restClient = new RestClient(sessionAsset.getServerEndpoint());
            restClient.resumeSession(params, new OnSessionResumedHandler(token, file));
        }
    }

    /**
     * Sorts in place. On any exception the files are logged and the array is returned in whatever
     * order it holds at that point.
     */
    @SuppressWarnings("ConstantConditions")
    private File[] sortByModificationTime(File[] files) {
        try {
            Arrays.sort(files, compareByLastModified);
        } catch (Exception ex) {
            Log.e(Config.TAG, "Exception while sorting these files:");
            for (File file: files) {
                Log.e(Config.TAG, "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }
        return files;
    }

    /**
     * @return number of files pending for upload at the moment
     */
    public int getFilesCount() {
        return filesToUpload.size();
    }

    public long getTotalBytesToUpload() {
        return totalBytesToUpload;
    }

    public long getTotalBytesUploaded() {
        return totalBytesUploaded;
    }

    public boolean isDone() {
        return getFilesCount() == 0;
    }

    public boolean isError() {
        return error;
    }

    /**
     * Only the first turn is scheduled here, after 2000 ms. Later turns are posted by the response
     * handlers, so calling start again drives a queue that stopped after a failure.
     */
    public void start() {
        handler.postDelayed(uploadNextFile, 2000L);
    }

    /**
     * Orders files by ascending lastModified, written out instead of subtracting the longs.
     */
    private Comparator<File> compareByLastModified = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            long a = lhs.lastModified();
            long b = rhs.lastModified();
            return a < b ? -1 : (a == b ? 0 : 1);
        }
    };

    /**
     * One upload turn: the head is removed under lock, but the send happens outside the lock. An
     * empty queue ends the chain.
     */
    private Runnable uploadNextFile = new Runnable() {
        @Override
        public void run() {

            // workaround that moves to upper scope
            File fileToUpload = null;

            synchronized (lock) {
                if (filesToUpload.size() > 0) {
                    fileToUpload = filesToUpload.remove(0);
                }
            }

            if (fileToUpload != null) {
                Log.v(Config.TAG, "Uploading file " + Strings.clean(fileToUpload.getAbsolutePath()));
                sendPersistentFile(fileToUpload);
            }

        }

    };

    /**
     * Handles the reply to an events upload for one file.
     */
    @SuppressWarnings("ConstantConditions")
    private class MyHandler extends AsyncHttpResponseHandler {
        private File file;

        public MyHandler(File file) {
            this.file = file;
        }

        @Override
        public void onFailure(Throwable throwable, String content) {
            super.onFailure(throwable, content);
            Log.e(Config.TAG, "Could not send " + Strings.clean(file.getAbsolutePath()) + " to server endpoint");
            // The file stays queued for the next start()
            synchronized (lock) {
                filesToUpload.add(0, file);
            }
            error = true;
        }

        @Override
        public void onSuccess(String content) {
            Log.d(Config.TAG, "Success sending events to server, continuing to next file in queue");
            super.onSuccess(content);
            // The length is added before the delete, because length() on a deleted file returns 0.
            totalBytesUploaded += file.length();
            file.delete();

            // This chains to the next file after a successful events upload. On failure nothing is
            // posted, so the queue stalls until start() is called again.
            handler.postDelayed(uploadNextFile, 1L);
        }
    }


    /**
     * Handles the reply to an anonymous start-session request. The head file was re-queued before
     * the request, so it stays queued on every failure path.
     */
    private class StartSessionHandler extends AsyncHttpResponseHandler {
        private String token;

        public StartSessionHandler(String token) {
            this.token = token;
        }

        /**
         * Under lock, removes every queued file whose name contains "anonymous", deleting each
         * from disk, then subtracts their total length from totalBytesToUpload.
         */
        private void deleteAllAnonymousFiles() {
            Iterator<File> iterator;
            int totalSize = 0;
            int deletedFiles = 0;
            synchronized (lock) {
                iterator = filesToUpload.iterator();
                while(iterator.hasNext()) {
                    File file = iterator.next();
                    if (file.getName().contains("anonymous")) {
                        totalSize += file.length();
                        deletedFiles += 1;
                        file.delete();
                        iterator.remove();
                    }
                }
            }
            Log.d(Config.TAG, deletedFiles + " files was deleted (total size : " + totalSize + ")");
            totalBytesToUpload -= totalSize;
        }

        /**
         * Renames every queued file of the anonymous token, e.g. lanviza-events.anonymous-1000.3
         * becomes lanviza-events.S.3 for server token S. Each entry is replaced at the same index,
         * so queue order is kept.
         */
        private void renameFilesToUpload(String sessionToken) {
            Log.v(Config.TAG, "Associating anonymous token " + Strings.clean(token) + " with server token " + Strings.clean(sessionToken));
            synchronized (lock) {
                String prefix = "lanviza-events." + token + ".";
                for (int i = 0; i < filesToUpload.size(); i++) {
                    File element = filesToUpload.elementAt(i);
                    if (element.getName().startsWith(prefix)) {
                        // Rebuilds the name as lanviza-events.<serverToken>.<rest>, keeping the
                        // suffix after the old prefix, so getTokenFromFilename later yields the
                        // server token and the file goes down the named-session path.
                        String from = element.getParent() + "/lanviza-events." + sessionToken + "." + element.getName().substring(prefix.length());
                        from = Strings.clean(from);
                        Log.v(Config.TAG, "Found matching event file");
                        element.renameTo(new File(from));
                        filesToUpload.remove(i);
                        filesToUpload.add(i, new File(from));
                    }
                }
            }
        }

        @Override
        public void onFailure(Throwable throwable, String content) {
            super.onFailure(throwable, content);
            Log.e(Config.TAG, "Could not start session");
            error = true;
        }

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);

            Log.v(Config.TAG, "Background uploader start session received");

            try {
                JSONObject json = new JSONObject(content);
                String status = json.getString("status");
                // On "ok" the renamed head file is picked up at once and goes down the
                // named-session path. On "fail" or any other status, error is set and no turn is
                // posted. Code 101 also drops all anonymous files.
                if ((status != null) && (status.equals("ok"))) {
                    // The server might give us a new serverToken for this session.
                    renameFilesToUpload(json.getString("sessionToken"));
                    handler.post(uploadNextFile);
                } else if ((status != null) && status.equals("fail")) {
                    Log.i(Config.TAG, "Background uploader will not start a session");

                    if (json.getInt("code") == 101) {
                        deleteAllAnonymousFiles();
                    }

                    error = true;
                } else {
                    Log.e(Config.TAG, "Background uploader could not connect to server to start a session");
                    error = true;
                }
            }
            catch(JSONException e) {
                // A reply that is not valid JSON, or lacks status or sessionToken, ends here and
                // leaves the files queued under their anonymous names.
                Log.e(Config.TAG, "Background uploader could not parse json" + e);
                error = true;
            }
        }

    }

    /**
     * Handles the reply to a resumeSession request for one named file.
     */
    private class OnSessionResumedHandler extends AsyncHttpResponseHandler {

        @SuppressWarnings("FieldCanBeLocal")
        private File file;
        private String token;

        public OnSessionResumedHandler(String token, File file) {
            this.file = file;
            this.token = token;
        }

        /**
         * The file goes back to the head for a later start(); no turn is posted.
         */
        @Override
        public void onFailure(Throwable throwable, String content) {
            super.onFailure(throwable, content);
            Log.e(Config.TAG, "Failed to start session ");
            synchronized (lock) {
                filesToUpload.add(0, file);
            }
            error = true;
        }

        @Override
        public void onSuccess(String content) {
            super.onSuccess(content);

            Log.e(Config.TAG, "Resumed session with token " + Strings.clean(token) + " => " + Strings.clean(content));

            try {

                JSONObject jsonObject = new JSONObject(content);
                String endpointAddress = jsonObject.getString("endpointAddress");

                // The endpoint is stored before the file is re-queued, so the next turn finds it
                // and uploads directly.
                tokenToEndpoint.put(token, endpointAddress);

                synchronized (lock) {
                    // Add this file to the files to upload queue, so once our paused token is resumed,
                    // we start sending files.
                    filesToUpload.add(0, file);

                }

                // post an uploadNextFile to start another upload of an event file to the server
                handler.post(uploadNextFile);
            } catch (Exception e) {
                // When parsing fails, the file is not re-queued; it leaves the queue but stays on
                // disk, where a later refresh of the same directory would list it again.
                Log.e(Config.TAG, "Failed to process json response", e);
                error = true;
            }
        }
    }
}
