/*
 * Replaces the default uncaught-exception handler with a recorder that takes the place of the
 * platform's handler. It then crashes helper threads and checks what the SDK stores on disk and
 * what it sends. The SDK's handler runs first and passes each exception on, which crash asserts
 * every time. Files named lanviza-* in the app's files dir are counted to see what was stored, and
 * when it was removed after sending.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanviza.library.http.AsyncHttpResponseHandler;
import com.lanviza.library.http.RequestParams;
import com.lanviza.library.net.RestClient;
import com.lanviza.library.net.RestClientFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;

import standin.lanviza.LanviZaServer;

/** Crash reporting: an uncaught exception is stored and sent (now, or at the next start), and didLastSessionCrash. */
public class CrashTest extends SdkTestBase {
    private Thread.UncaughtExceptionHandler saved;
    /** What the platform's own handler (which ends the process) received. */
    private final List<Throwable> platform = new CopyOnWriteArrayList<>();

    @Before
    public void platformHandler() {
        // The handler is kept so restoreHandler can put it back; otherwise the recorder would stay
        // in place for later tests.
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platform.add(e));
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /**
     * join waits for the thread, and with it the whole handler chain. The last recorded exception
     * then shows that the SDK passed it on.
     */
    private void crash(String message) throws InterruptedException {
        Thread t = new Thread(() -> { throw new IllegalStateException(message); });
        t.start();
        t.join();
        assertEquals(message, platform.get(platform.size() - 1).getMessage());
    }

    private int files(String prefix) {
        return app.getFilesDir().list((d, n) -> n.startsWith(prefix)).length;
    }

    @Test
    public void crashIsStoredAndSentAtTheNextStart() throws Exception {
        // the crashing process dies before its crash report leaves
        lanviza.setRestClientFactory(new RestClientFactory() {
            @Override
            public RestClient getRestClient(String endpoint) {
                return new RestClient(endpoint) {
                    @Override
                    public void addCrashReport(RequestParams params, AsyncHttpResponseHandler handler) {
                    }
                };
            }
        });
        // An activity is set up and video is enabled before the session, and the crash then stores
        // a last screenshot alongside the report and the events.
        Robolectric.buildActivity(Activity.class).setup();
        lanviza.enableVideo("low", "small", 0);
        begin();
        String token = server.sessions().get(0).token;
        lanviza.addUserEvent("before the crash");
        // earlier tests' SDKs still run, and each takes the crash handler back 5 s after its start
        // (CheckCrashHandler); in a real process this one is the only SDK
        lanviza.installCrashHandler(app, "test-app-token");
        crash("boom");
        assertEquals(1, files("lanviza-crash."));
        assertEquals(1, files("lanviza-events."));
        assertEquals(1, files("lanviza-last-screenshot."));

        // A fresh SDK takes the place of the next app start.
        lanviza = newSdk();
        begin();
        // The stored files are all gone once the report, the events and the screenshot have been
        // handled.
        waitUntil(() -> files("lanviza-") == 0, 20000);
        LanviZaServer.Request report = server.requests("addCrashReport").get(0);
        // The report goes out under the crashed session's token, not the new session's.
        assertEquals(token, report.param("sessionToken"));
        assertTrue(report.param("data").contains("\"message\":\"boom\""));
        // Inside the JSON, the stack trace's newline and tab appear as backslash escapes.
        assertTrue(report.param("data").contains("\"stackTrace\":\"java.lang.IllegalStateException: boom\\n\\tat com.lanviza.CrashTest"));
        assertEquals("true", server.requests("startSession").get(1).param("didLastSessionCrash"));
        assertTrue(lanviza.didLastSessionCrash(app));
        assertTrue(server.session(token).events.stream().anyMatch(e -> String.valueOf(e.get("data")).contains("before the crash")));
        // The stored screenshot is uploaded for the old session.
        assertTrue(server.requests("addScreenshot").stream().anyMatch(r -> token.equals(r.param("sessionToken")) && "1000000".equals(r.param("seq"))));
    }

    @Test
    public void installCrashHandlerAloneSendsAnAnonymousReport() throws Exception {
        // Without begin there is no session, so the report goes to addAnonymousCrash with the app
        // token.
        lanviza.installCrashHandler(app, "test-app-token");
        crash("no session");
        waitUntil(() -> files("lanviza-crash.") == 0, 15000);
        LanviZaServer.Request report = server.requests("addAnonymousCrash").get(0);
        assertEquals("test-app-token", report.param("token"));
        assertEquals("no session", report.param("message"));
        assertTrue(report.param("stackTrace").startsWith("java.lang.IllegalStateException: no session"));
        // A new instance still reports the crash, so the flag outlives the SDK object.
        assertTrue(newSdk().didLastSessionCrash(app));
    }

    @Test
    public void crashHandlerFollowsDisableAndEnable() throws Exception {
        lanviza.disableCrashHandler();
        begin();
        crash("unreported");
        assertEquals(0, files("lanviza-crash."));
        lanviza.stop();

        lanviza.enableCrashHandler();
        // begin is called without waiting for its answer, so the crash comes before a session
        // exists and is sent anonymously.
        lanviza.begin(app, "test-app-token");
        crash("reported");
        waitUntil(() -> !server.requests("addAnonymousCrash").isEmpty(), 15000);
        // Exactly one report arrives in total, so the crash from the disabled period is never sent
        // later either.
        assertEquals(1, server.requests("addCrashReport", "addAnonymousCrash").size());
        assertEquals("reported", server.requests("addAnonymousCrash").get(0).param("message"));
    }
}
