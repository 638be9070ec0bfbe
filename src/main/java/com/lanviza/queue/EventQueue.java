/*
 * Buffers Event objects in memory and uploads them in JSON batches from one background thread.
 * When the device is offline, when Wi-Fi is required but absent, when no session exists, or when
 * an upload fails, batches go to numbered files on disk instead. Each loop of the worker first
 * sends the oldest queued disk file, then takes up to 64 events from memory if the batch is full
 * or a flush was forced, and then sleeps for delayBetweenLoops. The shared lock guards
 * pendingEvents, persistentFilenames and the file index, and the volatile waitingForResponse flag
 * keeps one request in flight, cleared by the handlers' onFinish. setSession creates the worker
 * that start launches, and setPersistentLocation must come before start so existing files are
 * listed.
 */
package com.lanviza.queue;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.config.Options;
import com.lanviza.engine.Session;
import com.lanviza.events.Event;
import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.net.NetworkStatus;
import com.lanviza.library.net.RestClient;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {

    private final static int DURATION_BETWEEN_FLUSH = 10 * 1000;

    /**
     * Starting and reset value of delayBetweenLoops; each successful upload sets the delay back to
     * one second.
     */
    private final static int MIN_INTERVAL_BETWEEN_LOOPS = 1 * 1000;

    /**
     * Cap of the exponential back-off: after repeated failures the delay goes 1000, 2000, 4000,
     * 8000, then 15000 instead of 16000 ms, and stays there until a success.
     */
    private final static int MAX_INTERVAL_BETWEEN_LOOPS = 15 * 1000;

    /**
     * Size of a full batch; the online loop sends a partial batch only when a flush is forced, and
     * each request or file carries at most this many events.
     */
    private final static int MAX_BATCHED_EVENTS = 64;

    /**
     * That is 4096 events; add() drops new events silently once this many wait in memory.
     */
    private final static int MAX_EVENTS_IN_MEMORY = 64 * 64;

    /**
     * Single worker that does the uploads and disk writes for one session; it loops until quit is
     * requested and memory is drained.
     */
    private class BackgroundThread extends Thread {

        /**
         * Set by quit(); the loop still runs until forceFlush is cleared and pendingEvents is
         * empty.
         */
        private boolean quit = false;

        /**
         * Makes the loops take partial batches; it is cleared only when a splice leaves memory
         * empty, so one flush drains everything queued, batch by batch.
         */
        private boolean forceFlush = false;

        /**
         * Captures the outer session at construction, which setSession does right after assigning
         * it; run() uses it to rename anonymous files and to drop its mute entry on exit.
         */
        private Session sessionForThisThread = session;

        /**
         * Handles the reply for a batch taken from memory and keeps its serialized JSON so a
         * failed batch can be written to disk.
         */
        private class MyMemoryHandler extends AsyncHttpResponseHandler {
            private String data;

            public MyMemoryHandler(String data) {
                this.data = data;
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Clears the in-flight flag on every outcome so the next loop iteration may send
                // again.
                waitingForResponse = false;
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                Log.v(Config.TAG, "Failed to send some events over the wire, saving to disk");

                // The file takes the current session's token at failure time, so it can be retried
                // without renaming; it joins the tail of the file list.
                String token = (session != null) ? session.getToken() : Session.ANONYMOUS_TOKEN;

                persistData(token, data);


                // back off exponentially, up to the maximum interval
                delayBetweenLoops = Math.min(delayBetweenLoops * 2, MAX_INTERVAL_BETWEEN_LOOPS);
            }
        }

        /**
         * Handles the reply for a file sent from disk: the file is deleted on success, and on
         * failure it goes back to the head of the list.
         */
        private class MyPersistentHandler extends AsyncHttpResponseHandler {
            private String filename;

            private MyPersistentHandler(String filename) {
                this.filename = filename;
            }

            @Override
            public void onFinish() {
                super.onFinish();

                waitingForResponse = false;
            }

            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                // The file is deleted only after the server accepted it, so a file whose upload
                // never finished stays on disk.
                Log.v(Config.TAG, "Successfully sent " + filename + " over the wire");
                (new File(filename)).delete();

                delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.v(Config.TAG, "Failed to send " + filename + " over the wire, adding back to queue");

                super.onFailure(error, content);

                synchronized (lock) {
                    // Index 0 makes the failed file the next one singleLoop picks after the
                    // back-off, keeping send order.
                    persistentFilenames.add(0, filename);
                }

                // back off exponentially, up to the maximum interval
                delayBetweenLoops = Math.min(delayBetweenLoops * 2, MAX_INTERVAL_BETWEEN_LOOPS);
            }
        }

        public BackgroundThread() {
            super("lanviza-event-manager");
        }

        /**
         * Loads files left on disk and renames anonymous ones, then each iteration chooses the
         * offline or online path unless a request is in flight, sleeps, and tests the exit
         * condition.
         */
        @Override
        public void run() {

            Log.d(Config.TAG, "Starting event uploader background thread");

            // Lists files written by earlier runs; persistData adds the files written during this
            // run.
            refreshFileList();

            // Anonymous files found on disk take this session's token too, or they would block
            // the queue.
            if (sessionForThisThread != null) {
                updateFileNames(sessionForThisThread.getToken());
            }

            boolean quitAllowed = false;

            while (quitAllowed == false) {
                // With a request in flight the iteration only sleeps, which keeps uploads one at a
                // time.
                if (waitingForResponse == false) {
                    // this will decide if need to go to service or just save to persistent file

                    if (offlineMode ||
                            (options != null &&
                                    options.isDataOnlyWifiEnabled() &&
                                    NetworkStatus.hasWifi() == false)) {
                        singleLoopOfflineMode();
                    } else {
                        singleLoop();
                    }
                }

                // this sleep will be called even in offline mode
                safeSleep(delayBetweenLoops);

                // Exit needs all three: quit requested, no pending flush, and memory empty. Files
                // still on disk and a request in flight do not hold the thread back.
                quitAllowed = (quit && forceFlush == false && pendingEvents.isEmpty());
            }

            // Drops the mute entry that quit() set for this session so the map does not keep
            // finished sessions.
            muted.remove(sessionForThisThread);
            sessionForThisThread = null;
        }

        public void quit() {
            quit = true;
        }

        /**
         * An interrupt only ends the current wait early; the loop then checks its state as usual.
         */
        private void safeSleep(long duration) {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException ex) {
            }
        }

        /**
         * Runs on the caller's thread, not the worker. The flag set by flush() must already be on,
         * or fewer than 64 pending events would never be spliced and this loop would not end.
         * splice runs under the lock, so no event is taken twice while the worker also runs.
         */
        private void persistAllEventsToDisk() {
            while (!pendingEvents.isEmpty()) {
                singleLoopOfflineMode();
            }
        }

        public void flush() {
            forceFlush = true;

            synchronized (lock) {
                Log.d(Config.TAG, "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
            }
        }

        /**
         * Wraps the events as an object with "events" and, if known, "collector". With no session
         * it writes this to disk under the anonymous token; otherwise it posts it with the session
         * token. The stored collector lets a later resend from disk target the same endpoint.
         */
        private void sendEvents(List<Event> events) {
            try {
                if (events.size() == 0) {
                    return;
                }

                JSONArray ea = toJSONArray(events);

                JSONObject jo = new JSONObject();

                jo.put("events", ea);

                if (restClient != null && restClient.endpoint != null) {
                    jo.put("collector", restClient.endpoint);
                }

                final String data = jo.toString();

                if (session == null) {
                    Log.v(Config.TAG, "Session has not been started, saving this batch to disk under token " + Session.ANONYMOUS_TOKEN);

                    persistData(Session.ANONYMOUS_TOKEN, data);
                } else {
                    // Set before the call so that the handler's onFinish is what clears it.
                    waitingForResponse = true;

                    AsyncHttpResponseHandler onResponse = new MyMemoryHandler(data);

                    restClient.addEvents("20190715-49e061b", session.getToken(), data, onResponse);
                }
            } catch (Exception ex) {
                Log.e(Config.TAG, "Failed to send events over the wire", ex);

                // The batch goes back to the head of memory for a later loop.
                synchronized (lock) {
                    pendingEvents.addAll(0, events);
                }

                // No request was started, so no handler will clear the flag; it is cleared here.
                waitingForResponse = false;
            }
        }

        /**
         * Resends a disk file unchanged: the token comes from the file name and the collector from
         * the JSON inside; when the JSON has no collector, the overload without one is used.
         */
        private void sendPersistentFile(String filename) {
            try {
                String content = FileUtils.readEntireFile(filename);

                String token = getTokenFromFilename(filename);

                String collector = getCollectorFromData(content);

                waitingForResponse = true;

                if (collector == null) {
                    restClient.addEvents("20190715-49e061b", token, content, new MyPersistentHandler(filename));
                } else {
                    restClient.addEvents("20190715-49e061b", token, collector, content, new MyPersistentHandler(filename));
                }
            } catch (Exception ex) {
                // singleLoop already removed this file from the list, so a read failure leaves it
                // on disk but out of the queue until a later thread start lists the folder again.
                waitingForResponse = false;

                Log.e(Config.TAG, "Exception while reading persistent file " + filename, ex);
            }
        }

        /**
         * Send a batch of events
         */
        private void singleLoop() {
            // Without a rest client nothing is sent from disk, but the memory step below still
            // runs.
            if (restClient != null) {
                String toSend = null;

                synchronized (lock) {
                    if (persistentFilenames.size() > 0) {
                        Log.d(Config.TAG, "There are " + persistentFilenames.size() + " files on disk, waiting to be sent");

                        // send the first file in the list
                        toSend = persistentFilenames.get(0);

                        // An anonymous file at the head blocks all sending, disk and memory alike,
                        // until updateFileNames gives it a token; the return skips the memory step
                        // too.
                        if (toSend.contains("anonymous")) {
                            Log.d(Config.TAG, "Can't send anonymous file to the server, waiting to be renamed");

                            return; // we can't send this toSend just yet, wait for updateFileNames call
                        } else {
                            persistentFilenames.remove(0);
                        }
                    }
                }

                if (toSend != null) {
                    // Flag read below only to log, at the next memory batch, that disk files went
                    // out first.
                    sendingEventsFromDisk = true;

                    sendPersistentFile(toSend);
                }
            }

            List<Event> eventsToSend = null;

            synchronized (lock) {
                // Partial batches are sent only when a flush is forced; otherwise the loop waits
                // for a full batch of 64. A disk file sent in this loop goes alone.
                if (!waitingForResponse && (forceFlush || pendingEvents.size() >= MAX_BATCHED_EVENTS)) {
                    // With 100 pending and a forced flush, 64 go now and 36 on a later loop, and
                    // forceFlush stays set until the second splice empties memory.
                    eventsToSend = splice(MAX_BATCHED_EVENTS);

                    if (pendingEvents.isEmpty()) {
                        forceFlush = false;
                    }
                }
            }

            if (eventsToSend != null) {
                if (sendingEventsFromDisk) {
                    sendingEventsFromDisk = false;

                    Log.d(Config.TAG, "All persistent events from disk have been sent to server");
                }

                sendEvents(eventsToSend);
            }
        }

        /**
         * Even if we are in offline mode, or wifi connectivity is lost, still save persistently to a file
         */
        private void singleLoopOfflineMode() {
            // Uses the same batch rule as the online loop but without the in-flight check, and
            // each batch becomes its own file; disk files are not sent here, so they wait for the
            // online path.
            try {
                List<Event> eventsToSend = null;

                synchronized (lock) {
                    if (forceFlush || pendingEvents.size() >= MAX_BATCHED_EVENTS) {
                        eventsToSend = splice(MAX_BATCHED_EVENTS);

                        if (pendingEvents.isEmpty()) {
                            forceFlush = false;
                        }
                    }
                }

                if (eventsToSend != null) {
                    JSONArray ea = toJSONArray(eventsToSend);

                    JSONObject jo = new JSONObject();

                    jo.put("events", ea);

                    if (restClient != null && restClient.endpoint != null) {
                        jo.put("collector", restClient.endpoint);
                    }

                    final String data = jo.toString();

                    // Without a session the file gets the anonymous token and must be renamed
                    // before it can be sent.
                    String token = (session != null) ? session.getToken() : Session.ANONYMOUS_TOKEN;

                    persistData(token, data);
                }
            } catch (Exception ex) {
                Log.e(Config.TAG, "Failed to save events to disk", ex);
            }
        }

        /**
         * Renames each listed file whose name contains "anonymous" so it carries the given token,
         * keeping the index suffix and the list position so send order is unchanged. The lock
         * keeps singleLoop from picking a file mid-rename.
         */
        public void updateFileNames(String token) {
            Log.v(Config.TAG, "Update saved file names with new token (" + Strings.clean(token) + ")");

            synchronized (lock) {
                for (int i = 0; i < persistentFilenames.size(); i++) {
                    String filename = persistentFilenames.get(i);
                    filename = Strings.clean(filename);

                    if (filename.contains("anonymous")) {
                        // we found a matching file name, replace anonymous with current session's key
                        File f = new File(filename);

                        String path = f.getParent();

                        // The index is the last dot-separated part of the name, for example
                        // "000007" in "lanviza-events.anonymous.000007".
                        String[] parts = filename.split("\\.");

                        String index = parts[parts.length - 1];

                        String newFilename = Strings.clean(path + "/lanviza-events." + token + "." + index);

                        Log.v(Config.TAG, "Found matching event file, renaming to " + Strings.clean(newFilename));

                        f.renameTo(new File(newFilename));

                        // Replaces the entry in place, so i still points at it and the loop moves
                        // on to the next file.
                        persistentFilenames.remove(i);
                        persistentFilenames.add(i, newFilename);
                    }
                }
            }
        }
    }

    private static final String EVENTS = "events";

    private static final String COLLECTOR = "collector";

    /**
     * Shared FIFO of events not yet batched; add and splice hold lock, and the Vector's own
     * locking covers the lone size and isEmpty checks made outside it.
     */
    protected Vector<Event> pendingEvents = new Vector<Event>();

    private BackgroundThread backgroundThread;

    private Options options;

    private Session session;

    /**
     * Guards pendingEvents, persistentFilenames and persistentFileIndex across caller threads, the
     * worker and the HTTP callbacks.
     */
    private final Object lock = new Object();

    /**
     * Absolute paths of batch files waiting to be sent, head first; new files go to the tail,
     * retried files to the head.
     */
    private List<String> persistentFilenames = new Vector<>();

    private String persistentLocationPath;

    /**
     * Last index used by persistData in this instance; it starts at 0, so the first file gets
     * 000001 unless that name exists.
     */
    private int persistentFileIndex = 0;

    private RestClient restClient;

    private volatile boolean waitingForResponse = false;

    /**
     * Mute flag per session, so muting one session does not silence a later one; a missing entry
     * counts as not muted.
     */
    private Map<Session, Boolean> muted = Collections.synchronizedMap(new HashMap<Session, Boolean>());

    /**
     * Sleep between loop iterations in ms, doubled on each failure up to the cap and reset on
     * success.
     */
    private int delayBetweenLoops = MIN_INTERVAL_BETWEEN_LOOPS;

    private boolean sendingEventsFromDisk = false;

    /**
     * Once set, every later loop writes to disk; nothing in this class clears it.
     */
    private boolean offlineMode = false;

    private int saved = 0;

    /**
     * Orders files by last-modified time, oldest first.
     */
    private Comparator<File> compareByLastModified = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            return Long.compare(a.lastModified(), b.lastModified());
        }
    };

    /**
     * Drops the event silently when the current session is muted or 4096 events are already
     * pending.
     */
    public void add(Event event) {

        if (isMuted()) {
            return;
        }

        synchronized (lock) {

            if (pendingEvents.size() < MAX_EVENTS_IN_MEMORY) {
                pendingEvents.add(event);
            }
        }

    }

    /**
     * Adds a meta event of the given type.
     *
     * @param meta the meta event type
     */
    public void addMetaEvent(int meta) {
        // Puts the meta type under "type" in the data of an Event of kind 16 and goes through add,
        // so muting and the memory cap apply.
        Map<String, Object> data = new HashMap<>(1);
        data.put("type", meta);
        add(new Event(16, data));
    }

    /**
     * Adds a meta event of the given type with one extra data entry.
     *
     * @param meta      the meta event type
     * @param dataKey   key of the extra entry
     * @param dataValue value of the extra entry
     */
    public void addMetaEvent(int meta, String dataKey, Object dataValue) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("type", meta);
        data.put(dataKey, dataValue);
        add(new Event(16, data));
    }

    /**
     * Returns the "collector" string of a stored batch; unparsable content or a missing key throws
     * JSONException and gives null.
     */
    private static String getCollectorFromData(String content) {
        try {
            JSONObject jo = new JSONObject(content);

            return jo.getString(COLLECTOR);
        } catch (JSONException ex) {
            // do nothing
        }

        return null;
    }

    /**
     * For ".../lanviza-events.abc.000003" this returns "abc". A missing marker or a missing
     * second dot gives null.
     */
    private static String getTokenFromFilename(String filename) {
        // filename format = lanviza-events.$token.XXXXXX
        final String marker = "/lanviza-events.";

        int start = filename.lastIndexOf(marker);

        if (start >= 0) {
            start = start + marker.length();

            // The token ends at the first dot after the marker, so a token that contains a dot is
            // cut short there.
            int end = filename.indexOf('.', start);

            // indexOf gives -1 when no dot follows, and any dot it finds lies past the marker, so
            // a positive end means found.
            if (end > 0) {
                return filename.substring(start, end);
            }
        }

        Log.e(Config.TAG, "Could not parse token from " + filename);

        return null;
    }

    /**
     * Writes one batch as a new file and appends its path to persistentFilenames only after the
     * write succeeds; without a location path the batch is only logged.
     */
    private void persistData(String token, String data) {
        if (persistentLocationPath == null) {
            Log.v(Config.TAG, "Cannot save events to disk, path is not defined");

            return;
        }

        // The index counts up within this instance and is zero-padded to six digits, for example
        // 7 becomes "000007". It restarts after a process restart, so indexes whose file is still
        // on disk are skipped. The lock keeps two writers from taking the same index.
        String filename;
        synchronized (lock) {
            do {
                persistentFileIndex++;
                filename = persistentLocationPath + "/lanviza-events." + token + "." + String.format("%06d", persistentFileIndex);
            } while (new File(filename).exists());
        }

        Log.v(Config.TAG, "Writing " + data.length() + " bytes to disk at " + Strings.clean(filename));

        try {
            FileUtils.writeEntireFile(filename, data.getBytes("UTF-8"));

            Log.v(Config.TAG, "Saved to disk " + data.getBytes().length + " bytes");

            synchronized (lock) {
                persistentFilenames.add(filename);
            }
        } catch (Exception ex) {
            Log.e(Config.TAG, "Could not save persistent data for token " + Strings.clean(token), ex);
        }
    }

    /**
     * Adds each file whose name passes the "lanviza-events" prefix filter, as an absolute path;
     * listFiles returns null for a missing or unreadable folder, and its order is not defined.
     */
    private void refreshFileList() {
        if (persistentLocationPath == null) {
            // no location path
            return;
        }

        File folder = new File(persistentLocationPath);

        File[] files = folder.listFiles(new PrefixFilenameFilter("lanviza-events"));

        if (files == null) {
            return;
        }

        synchronized (lock) {
            // now add to our list of persistent file names, once each though a later session
            // lists them again
            for (File f : files) {
                if (!persistentFilenames.contains(f.getAbsolutePath())) {
                    persistentFilenames.add(f.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Sorts the array in place, oldest first; if sorting throws, each file and its time are logged
     * and the array comes back in whatever order it has.
     */
    private File[] sortByModificationTime(File[] files) {
        try {
            Arrays.sort(files, compareByLastModified);
        } catch (Exception ex) {
            Log.e(Config.TAG, "Exception while sorting these files:");

            for (File f : files) {
                Log.e(Config.TAG, "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }

        }

        return files;
    }

    /**
     * Will remove <code>count</code> elements from underlying list of pending events
     *
     * @param count maximum number of events to remove
     * @return the removed events
     */
    private List<Event> splice(int count) {
        // The caller must hold lock; events come off the head, so batches keep insertion order.
        // With count 64 and 10 pending, all 10 are returned.
        List<Event> list = new Vector<Event>(count);

        while (count > 0 && pendingEvents.size() > 0) {
            list.add(pendingEvents.remove(0));

            count--;
        }

        return list;
    }

    /**
     * Converts each Event with toJSONObject in list order; a JSONException goes to the caller,
     * whose catch covers the whole batch.
     */
    private static JSONArray toJSONArray(List<Event> events) throws JSONException {
        JSONArray a = new JSONArray();

        for (Event e : events) {
            a.put(e.toJSONObject());
        }

        return a;
    }

    /**
     * Mutes to stop new events, then writes every pending event to disk on the calling thread in
     * batches of up to 64, without using the network.
     */
    public void didCrash() {
        setMuted(true);

        if (backgroundThread != null) {
            this.backgroundThread.flush();

            this.backgroundThread.persistAllEventsToDisk();
        }
    }

    /**
     * Only sets the worker's flag; the drain happens over the following loops. Before setSession
     * there is no worker and the call does nothing.
     */
    public void flush() {
        if (backgroundThread != null) {
            this.backgroundThread.flush();
        }
    }

    /**
     * A read-only live view of the Vector, not a copy, so it changes as events are added and
     * spliced.
     */
    public List<Event> getPendingEvents() {
        return Collections.unmodifiableList(pendingEvents);
    }

    public boolean isMuted() {
        Boolean b = muted.get(session);

        if (b == null) return false;

        return b.booleanValue();
    }

    /**
     * Mutes first so no new events arrive, then forces a flush, then signals the worker, which
     * exits once memory is drained.
     */
    public void quit() {
        setMuted(true);

        flush();

        if (backgroundThread != null) {
            this.backgroundThread.quit();
        }
    }

    public void setMuted(boolean muted) {
        this.muted.put(session, muted);
    }

    /**
     * The flush makes the next offline loops write everything pending to disk, partial batches
     * included.
     */
    public void setOfflineMode() {
        Log.v(Config.TAG, "Enabling offline-mode for this session");

        this.offlineMode = true;

        flush();
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void setPersistentLocation(String path) {
        this.persistentLocationPath = path;
    }

    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Creates a new worker bound to this session but does not start it, unmutes the session and
     * renames anonymous files to its token on the calling thread. A worker from an earlier call is
     * not stopped here.
     */
    public void setSession(Session session) {
        this.session = session;

        this.backgroundThread = new BackgroundThread();

        setMuted(false);

        updateFileNames();
    }

    /**
     * Runs on the caller's thread; the worker repeats the rename at start with its own session.
     */
    private void updateFileNames() {
        if (this.session != null) {
            String token = this.session.getToken();

            this.backgroundThread.updateFileNames(token);
        }
    }


    /**
     * Does nothing before setSession; Thread.start throws IllegalThreadStateException if this
     * worker was already started.
     */
    public void start() {
        if (this.backgroundThread != null) {
            this.backgroundThread.start();
        }
    }

    /**
     * Appends every pending event under lock, so the text shows one consistent state but grows
     * with the queue.
     */
    public String toString() {
        String s = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";

        synchronized (lock) {
            for (Event e : pendingEvents) {
                s += e.toString() + "\n";
            }

            s += " (size = " + pendingEvents.size() + ")";
        }

        return s;
    }
}
