/*
 * Drives LanviZaImpl through its public methods against LanviZaServer and checks what reaches the
 * server. This covers the start request's parameters, event uploads to the collector path, and
 * events by type: 3 for touches, 13 for logs, 18 for screens, 24 for network requests and 25 for
 * user events, with meta events inside type 16. Helpers filter the server's session record by type
 * and sub-type, stop a session and wait for meta 19, which ends the final flush, and reach the
 * private logListener field to inject log lines. A few tests use Session and EventQueue directly,
 * to check how batch files are named on disk and how pixel frames are copied.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanviza.engine.LanviZaImpl;
import com.lanviza.engine.Session;
import com.lanviza.library.net.RestClientFactory;
import com.lanviza.modules.capture.PixelsData;
import com.lanviza.modules.logs.LogListener;
import com.lanviza.queue.EventQueue;
import com.lanviza.utils.TouchHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.lanviza.LanviZaServer;

/** The session jobs, driven through LanviZaImpl's public methods against the server stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest extends SdkTestBase {

    /** What the SDK tells the host about its session. */
    static class Listener implements SessionStateListener {
        /**
         * Volatile, so the test thread's polling sees values written by callbacks on other
         * threads.
         */
        volatile String startedUrl;
        volatile int stopped;
        /**
         * Stays -1 until onSessionLengthReached is called.
         */
        volatile long lengthReached = -1;

        public void onSessionStarted(String sessionUrl) { startedUrl = sessionUrl; }
        public void onSessionStopped() { stopped++; }
        public void onSessionLengthReached(long seconds) { lengthReached = seconds; }
        public void onSessionFailed() {}
        public void onNoAutoUpdateAvailable() {}
        public void onAutoUpdateAvailable(String upgradeUrl) {}
        public void onAutoUpdateDownloadStarted() {}
        public void onAutoUpdateDownloadCompleted() {}
        public void onAutoUpdateDownloadFailed() {}
        public void onAutoUpdateDismissed() {}
    }

    /** A recorder left running would wrap the next test's windows (once per process) and tick on. */
    /** The data of the session's events of this type, in arrival order. */
    static List<Map<?, ?>> data(LanviZaServer.Session s, int type) {
        List<Map<?, ?>> out = new ArrayList<>();
        // The type is read through Number, since parsed JSON may give either an Integer or a Long.
        for (Map<String, Object> e : s.events) if (((Number) e.get("type")).intValue() == type) out.add((Map<?, ?>) e.get("data"));
        return out;
    }

    /** The data of the session's meta events (16) of this sub-type. */
    static List<Map<?, ?>> meta(LanviZaServer.Session s, int subType) {
        List<Map<?, ?>> out = new ArrayList<>();
        // Meta events are events of type 16 whose data carries its own type, which is matched
        // here.
        for (Map<?, ?> d : data(s, 16)) if (((Number) d.get("type")).intValue() == subType) out.add(d);
        return out;
    }

    static List<Object> values(List<Map<?, ?>> data, String key) {
        List<Object> out = new ArrayList<>();
        for (Map<?, ?> d : data) out.add(d.get(key));
        return out;
    }

    /** The server's record of the session begun last. */
    LanviZaServer.Session current() {
        List<LanviZaServer.Session> all = server.sessions();
        // The last session in the server's list, so tests that begin more than once read the
        // newest one.
        return all.get(all.size() - 1);
    }

    /** Stops the session and waits for its final flush, which ends with meta event 19. */
    LanviZaServer.Session stopAndFlush() {
        LanviZaServer.Session s = current();
        lanviza.stop();
        // Meta 19 comes last in the final flush, so once it is there the session's earlier events
        // have arrived too.
        waitUntil(() -> !meta(s, 19).isEmpty(), 20000);
        return s;
    }

    /** The SDK's receiver of captured log lines, which the log readers feed. */
    static LogListener logLines(LanviZaImpl sdk) throws Exception {
        // Reached by reflection because the field is private; feeding it directly bypasses the
        // real log readers.
        Field f = LanviZaImpl.class.getDeclaredField("logListener");
        f.setAccessible(true);
        return (LogListener) f.get(sdk);
    }

    static void touch(Activity activity) {
        long t = SystemClock.uptimeMillis();
        // A down event at (10, 20) is given straight to the window callback, the place where
        // TouchHelper is installed.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
    }

    @Test
    public void beginStartsASessionWhoseEventsReachTheCollector() throws Exception {
        Listener listener = new Listener();
        lanviza.addSessionStateListener(listener);
        long before = System.currentTimeMillis();
        begin();
        LanviZaServer.Session s = current();
        // The session URL is the server URL followed by session/ and the token.
        assertEquals(server.url() + "session/" + s.token, lanviza.sessionUrl());
        assertEquals(lanviza.sessionUrl(), listener.startedUrl);
        Map<String, String> p = s.params;
        assertEquals("test-app-token", p.get("token"));
        assertEquals(app.getPackageName(), p.get("bundleIdentifier"));
        assertEquals("2", p.get("version"));
        assertEquals("0", p.get("platform"));
        assertEquals("false", p.get("didLastSessionCrash"));
        assertNotNull(p.get("certificateSignature"));
        assertTrue(new JSONObject(p.get("deviceData")).length() > 0);
        long startTime = Long.parseLong(p.get("startTime"));
        assertTrue(startTime >= before && startTime <= System.currentTimeMillis());

        // Because this second begin sends no start request, the count of one at the end still
        // holds.
        lanviza.begin(app, "test-app-token"); // refused while the session is valid
        // The first event 18 names the Application class, and it comes with the first upload.
        waitUntil(() -> !data(s, 18).isEmpty(), 15000);
        assertEquals(List.of(Application.class.getName()), values(data(s, 18), "name"));
        LanviZaServer.Request upload = server.requests("addEvents").get(0);
        assertEquals("/collector/services/", upload.path);
        assertEquals(s.token, upload.param("sessionToken"));
        assertEquals(1, server.requests("startSession").size());
    }

    @Test
    public void eventsLeftOnDiskByAnEarlierRunAreSentUnderTheNewSession() throws Exception {
        // A batch left by an earlier run under an anonymous name; begin uploads its event under
        // the new session's token.
        Files.write(new File(app.getFilesDir(), "lanviza-events.anonymous-1.000001").toPath(),
                "{\"events\":[{\"type\":25,\"time\":0,\"data\":{\"name\":\"left on disk\"}}]}".getBytes(StandardCharsets.UTF_8));
        begin();
        LanviZaServer.Session s = current();
        waitUntil(() -> !data(s, 25).isEmpty(), 15000);
        assertEquals(List.of("left on disk"), values(data(s, 25), "name"));
    }

    @Test
    public void batchesKeptOnDiskDoNotOverwriteAnEarlierRunsFile() throws Exception {
        // A file numbered 000001 already exists, so the offline queue must write its batch as
        // 000002 and leave the old content intact.
        File old = new File(app.getFilesDir(), "lanviza-events.offline-token.000001");
        Files.write(old.toPath(), "earlier run".getBytes(StandardCharsets.UTF_8));
        Session session = new Session();
        session.init("offline-token", new RestClientFactory(), server.url());
        EventQueue queue = new EventQueue();
        queue.setPersistentLocation(app.getFilesDir().getAbsolutePath());
        queue.setSession(session);
        queue.setOfflineMode();
        // One meta event, so the queue has something to write.
        queue.addMetaEvent(1);
        queue.start();
        File next = new File(app.getFilesDir(), "lanviza-events.offline-token.000002");
        waitUntil(next::exists, 10000);
        // quit ends the queue's work so it does not outlive the test.
        queue.quit();
        assertEquals("earlier run", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(next.toPath()), StandardCharsets.UTF_8).contains("\"events\""));
    }

    @Test
    public void aNewBuildIsReportedAtTheNextStart() throws Exception {
        begin();
        // The build id from the first start answer is expected back as previousBuildId in meta 15
        // once the version name changes.
        int firstBuild = new JSONObject(server.requests("startSession").get(0).answer).getInt("build");
        stopAndFlush();
        // Changing versionName in the package info makes the next start count as a new build.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0-next";
        lanviza = newSdk();
        begin();
        LanviZaServer.Session s = stopAndFlush();
        assertEquals(List.of((long) firstBuild), values(meta(s, 15), "previousBuildId"));
    }

    @Test
    public void stopFlushesTheLastEventsAndTellsTheHost() {
        Listener listener = new Listener();
        lanviza.addSessionStateListener(listener);
        begin();
        lanviza.addUserEvent("last");
        LanviZaServer.Session s = stopAndFlush();
        assertEquals(1, listener.stopped);
        assertNull(lanviza.sessionUrl());
        // An event added after stop goes nowhere: neither session gets it.
        lanviza.addUserEvent("after stop");
        begin(); // a stopped session is no longer valid, so begin starts another
        LanviZaServer.Session next = stopAndFlush();
        assertEquals(List.of("last"), values(data(s, 25), "name"));
        assertTrue(data(next, 25).isEmpty());
        assertEquals(2, server.sessions().size());
    }

    @Test
    public void pauseRecordsNothingAndResumeBeginsAgainOnceTheSessionIsGone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        begin();
        // Touches are sent only once TouchHelper wraps the window callback, so the first touch is
        // recorded.
        waitUntil(() -> activity.getWindow().getCallback() instanceof TouchHelper, 10000);
        waitUntil(() -> false, 2500); // the touch helper's installer runs again each second
        touch(activity);
        // While paused the second touch is dropped, so the first session holds exactly one touch
        // event.
        lanviza.pauseFromDeveloper();
        touch(activity);
        LanviZaServer.Session first = stopAndFlush();
        assertEquals(1, data(first, 3).size());

        // Resume begins a new session because the first one is gone; its meta 18 points back to
        // the first session's URL.
        lanviza.resumeFromDeveloper();
        waitUntil(() -> lanviza.sessionUrl() != null, 15000);
        touch(activity);
        LanviZaServer.Session second = stopAndFlush();
        assertEquals(List.of(server.url() + "session/" + first.token), values(meta(second, 18), "previousSessionUrl"));
        assertEquals(1, data(second, 3).size());
    }

    @Test
    public void userEventsAndScreenNamesAreRecorded() {
        begin();
        lanviza.addUserEvent("checkout pressed");
        lanviza.setScreenName("Checkout");
        // Naming the same screen twice gives a single event 18.
        lanviza.setScreenName("Checkout");
        Robolectric.buildActivity(Activity.class).setup(); // a resumed activity names the screen
        LanviZaServer.Session s = stopAndFlush();
        assertEquals(List.of("checkout pressed"), values(data(s, 25), "name"));
        assertEquals(List.of(Application.class.getName(), "Checkout", Activity.class.getName()), values(data(s, 18), "name"));
    }

    @Test
    public void developerLogsAndTheLogLinesTheFilterAcceptsAreRecorded() throws Exception {
        // The filter drops any line containing "card", whether it is a developer log or a captured
        // log line.
        lanviza.setLogEventFilter((type, tag, text) -> !text.contains("card"));
        begin();
        lanviza.ulog("Checkout", "cart holds 3 items");
        LogListener lines = logLines(lanviza);
        lines.onNewLog(System.currentTimeMillis(), "I", "Shop", "opened");
        lines.onNewLog(System.currentTimeMillis(), "W", "Shop", "card 4111 declined");
        LanviZaServer.Session s = stopAndFlush();
        // ulog lines are sent with level V.
        assertEquals(List.of("V Checkout cart holds 3 items", "I Shop opened"), logs(s));
    }

    static List<String> logs(LanviZaServer.Session s) {
        List<String> out = new ArrayList<>();
        for (Map<?, ?> d : data(s, 13)) out.add(d.get("level") + " " + d.get("tag") + " " + d.get("text"));
        return out;
    }

    @Test
    public void networkRequestsAreRecordedDuringASession() {
        long now = System.currentTimeMillis();
        // Sent before begin, so it is not recorded.
        lanviza.addNetworkEvent(URI.create("https://shop.test/early"), "GET", 200, now, now + 5, 1, 1, null);
        begin();
        lanviza.addNetworkEvent(URI.create("https://shop.test/api/cart?id=3"), "POST", 503, now, now + 120, 310, 2048, "unavailable");
        LanviZaServer.Session s = stopAndFlush();
        // Every value is sent as a string: responseTime is end minus start, 120 ms, and errorCode
        // is -1 when only a message is given.
        assertEquals(List.of(Map.of("url", "https://shop.test/api/cart?id=3", "host", "shop.test", "method", "POST",
                "responseCode", "503", "responseTime", "120", "sent", "310", "received", "2048",
                "errorCode", "-1", "errorMessage", "unavailable")), data(s, 24));
    }

    @Test
    public void developerOptionsTurnVideoOffAndSendTheMetrics() {
        server.options = "memory,video";
        // Developer settings made before begin: the start request's metrics parameter lists cpu
        // and -memory.
        lanviza.disableVideo();
        lanviza.enableMetric("cpu");
        lanviza.disableMetric("memory");
        Robolectric.buildActivity(Activity.class).setup();
        begin();
        assertEquals("cpu,-memory", current().params.get("metrics"));
        lanviza.takeScreenshot();
        // with video on, the screen shown would be uploaded within a second or two
        waitUntil(() -> !server.requests("addScreenshot").isEmpty(), 6000);
        assertTrue(server.requests("addScreenshot").isEmpty());
    }

    @Test
    public void aSessionStopsAtItsMaximumLength() {
        Listener listener = new Listener();
        lanviza.addSessionStateListener(listener);
        // A one-second limit: the listener hears lengthReached with 1 and then the stop, and meta
        // 21 is sent exactly once.
        lanviza.setMaxSessionLength(1);
        begin();
        LanviZaServer.Session s = current();
        waitUntil(() -> listener.stopped == 1, 15000);
        assertEquals(1, listener.lengthReached);
        assertNull(lanviza.sessionUrl());
        waitUntil(() -> !meta(s, 21).isEmpty(), 20000);
        assertEquals(1, meta(s, 21).size());
    }

    @Test
    public void theLastPixelFrameCopiesTheSameEachTime() {
        // two rows of GL output (RGBA bytes as little-endian ints, bottom row first)
        Session session = new Session();
        // Read from low byte to high, each int holds R, G, B and A, so 0xff445566 becomes ARGB
        // 0xff665544. Rows are flipped, so the second int ends up at y = 0.
        session.setCurrentBitmap(new PixelsData(new int[]{0xff112233, 0xff445566}, 1, 2));
        // Two rounds show that making a copy leaves the stored frame unchanged.
        for (int i = 0; i < 2; i++) {
            Bitmap copy = session.getCurrentBitmapCopy();
            assertEquals(0xff665544, copy.getPixel(0, 0));
            assertEquals(0xff332211, copy.getPixel(0, 1));
        }
    }

    @Test
    public void takeScreenshotUploadsTheScreenShown() throws Exception {
        server.options = "video";
        begin(); // no window yet, so nothing to capture
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        lanviza.takeScreenshot();
        shadowOf(Looper.getMainLooper()).idle(); // draws the screen
        // Polls for up to 15 seconds; get(0) below throws if nothing arrived.
        for (long end = System.currentTimeMillis() + 15000; server.requests("addScreenshot").isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20); // the upload needs no more main-thread work
        }
        LanviZaServer.Request shot = server.requests("addScreenshot").get(0);
        assertEquals(current().token, shot.param("sessionToken"));
        // seq is 1 for the session's first screenshot.
        assertEquals("1", shot.param("seq"));
        assertEquals(Activity.class.getName(), shot.param("activityName"));
        assertEquals("image/jpeg", shot.contentType);
        Bitmap jpeg = BitmapFactory.decodeByteArray(shot.body, 0, shot.body.length);
        View screen = activity.getWindow().getDecorView();
        // The JPEG has the decor view's full size, so these options apply no scaling.
        assertEquals(screen.getWidth() + "x" + screen.getHeight(), jpeg.getWidth() + "x" + jpeg.getHeight());
    }
}
