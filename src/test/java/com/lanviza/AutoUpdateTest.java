/*
 * Each test starts with the server offering version 2.0 as a 50000-byte random APK, a listener
 * that records its calls, and a host activity. The SDK is begun on that activity, and setup waits
 * for the update dialog. The tests then press a button or move to another activity. They compare
 * the listener's call order and the server's requests. Listener calls and dialog clicks only take
 * effect while the main looper is idled.
 */
package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.lanviza.activities.AutoUpdateActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Auto-update: a start answered with code 101 offers the new version; "no" starts without it, "yes" downloads it. */
public class AutoUpdateTest extends SdkTestBase {
    private final byte[] apk = new byte[50000];
    /** The session listener's calls, by method name. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private ActivityController<Activity> host;

    public static class NextActivity extends Activity {
    }

    @Before
    public void offerUpdate() {
        // A fixed seed gives the same APK bytes in every run.
        new java.util.Random(7).nextBytes(apk);
        server.offerUpdate("2.0", apk);
        lanviza.addSessionStateListener((SessionStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{SessionStateListener.class}, (proxy, method, args) -> {
                    // Object methods are answered here and not recorded: equals by identity,
                    // hashCode 0 and a fixed toString. This lets the listener be stored and
                    // compared.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? (Object) (proxy == args[0]) : method.getName().equals("hashCode") ? (Object) 0 : "listener";
                    }
                    heard.add(method.getName());
                    return null;
                }));
        // begin is given a resumed activity, and the update dialog is shown over it.
        host = Robolectric.buildActivity(Activity.class).setup();
        lanviza.begin(host.get(), "test-app-token");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling runs whatever the click posted before the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noStartsTheSessionWithoutTheUpdate() {
        assertEquals("New version is available", shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> lanviza.sessionUrl() != null, 15000);
        // The first start was answered with the update offer; the second start carries the option
        // to skip the update.
        assertEquals("{\"ignore-auto-update\":true}", server.requests("startSession").get(1).param("options"));
        // The first start fails because of the offer, and the retry after dismissal succeeds with
        // no update offered.
        assertEquals(List.of("onSessionFailed", "onAutoUpdateAvailable", "onAutoUpdateDismissed", "onSessionStarted", "onNoAutoUpdateAvailable"), heard);
        lanviza.stop();
        // Meta 19 is queued last, so once it arrives meta 22 is on the server too.
        waitUntil(() -> !server.metaEvents(19).isEmpty(), 20000);
        assertEquals(2L, ((Map<?, ?>) server.metaEvents(22).get(0).get("data")).get("reason"));
    }

    @Test
    public void yesDownloadsTheUpdate() throws Exception {
        click(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(server.updateUrl(), intent.getStringExtra("upgradeUrl"));
        // The update screen is started with a cleared task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AutoUpdateActivity update = Robolectric.buildActivity(AutoUpdateActivity.class, intent).setup().get();
        waitUntil(() -> heard.contains("onAutoUpdateDownloadCompleted"), 20000);
        assertEquals(List.of("onSessionFailed", "onAutoUpdateAvailable", "onAutoUpdateDownloadStarted", "onAutoUpdateDownloadCompleted"), heard);
        assertArrayEquals(apk, Files.readAllBytes(new File(update.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").toPath()));
        // Accepting the update skips the second start, so only the first startSession request is
        // seen.
        assertEquals(1, server.requests("startSession").size());
    }

    @Test
    public void dialogMovesToTheNextActivity() {
        AlertDialog first = dialog();
        // The host is paused, another activity is resumed, and only then is the host destroyed;
        // the dialog follows to the newly resumed activity.
        host.pause();
        Activity next = Robolectric.buildActivity(NextActivity.class).setup().get();
        host.stop().destroy();
        assertFalse(first.isShowing());
        assertNotEquals(first, dialog());
        assertTrue(dialog().isShowing());
        // The new dialog's context is a theme wrapper around the next activity.
        assertEquals(next, ((ContextThemeWrapper) dialog().getContext()).getBaseContext());
    }
}
