/*
 * Checks user feedback sent two ways. onSendUserFeedback posts text to addUserFeedback with the
 * session token. The FeedbackActivity form is started from a host activity by
 * showFeedbackActivity, or by a shake once enableFeedbackForm allows it, and it posts text, email
 * and a screenshot. While feedback waits to be sent, it is kept in files whose names start with
 * lanviza-feedback in the app's files directory. The tests count those files to see feedback kept
 * while offline and removed once sent, through addAnonymousUserFeedback when there is no session.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.lanviza.activities.feedback.layouts.FeedbackActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;

import standin.lanviza.LanviZaServer;

/** User feedback: the text call, and the form (opened on request or by a shake) with its files kept until sent. */
public class FeedbackTest extends SdkTestBase {

    private int files() {
        // The name filter counts only feedback files, so other SDK files in the same directory,
        // such as event batches, do not count.
        return app.getFilesDir().list((d, n) -> n.startsWith("lanviza-feedback")).length;
    }

    private static View view(Activity activity, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, flags);
        // Takes the last match in traversal order when several views carry the text; throws if
        // none match.
        return found.get(found.size() - 1);
    }

    /** Fills in the form the host's activity started, and sends it. */
    private FeedbackActivity fillAndSend(Activity host, String email, String text) {
        // Robolectric records the started intent instead of launching it, so the form is built by
        // hand from that intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((TextView) view(form, "your email", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)).setText(email);
        ((TextView) view(form, "feedback text", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)).setText(text);
        // The Send button is found by its visible text, the two fields by content description.
        view(form, "Send", View.FIND_VIEWS_WITH_TEXT).performClick();
        return form;
    }

    @Test
    public void textAndFormReachTheSession() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        begin();
        String token = server.sessions().get(0).token;
        lanviza.onSendUserFeedback("plain text");
        waitUntil(() -> !server.requests("addUserFeedback").isEmpty(), 15000);
        LanviZaServer.Request text = server.requests("addUserFeedback").get(0);
        assertEquals(token, text.param("sessionToken"));
        assertEquals("plain text", text.param("text"));
        assertEquals("test-app-token", text.param("token"));

        lanviza.showFeedbackActivity();
        FeedbackActivity form = fillAndSend(host, "user@example.test", "from the form");
        assertTrue(form.isFinishing());
        // Waits on both conditions, because the request can arrive before the kept files are gone.
        waitUntil(() -> server.requests("addUserFeedback").size() == 2 && files() == 0, 15000);
        LanviZaServer.Request sent = server.requests("addUserFeedback").get(1);
        assertEquals(token, sent.param("sessionToken"));
        assertEquals("from the form", sent.param("text"));
        assertEquals("user@example.test", sent.param("email"));
        assertTrue(sent.parts.get("screenshot").bytes.length > 0);
        assertEquals(0, files());
    }

    @Test
    public void shakeOpensTheFormOnlyWhenEnabled() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Runnable shake = () -> {
            // Three readings 200 ms apart on the shadow clock, each with a strong x acceleration,
            // give the detector repeated hard motion within a short span.
            for (int i = 0; i < 3; i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(200));
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30, 5, 9.8f}).build());
            }
        };
        begin();
        shake.run();
        // The shake form is off unless enabled, so the first shake starts no activity.
        assertNull(shadowOf(host).getNextStartedActivity());
        lanviza.stop();

        // Enabled between sessions, so the next begin picks the setting up.
        lanviza.enableFeedbackForm("shake");
        begin();
        shake.run();
        fillAndSend(host, "", "after a shake");
        waitUntil(() -> server.requests("addUserFeedback").size() == 1, 15000);
        assertEquals("after a shake", server.requests("addUserFeedback").get(0).param("text"));
    }

    @Test
    public void feedbackWithoutSessionIsKeptUntilSentAnonymously() throws Exception {
        server.acceptAppTokens("another-app-token");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Calls begin directly and waits only for the start request, because the server is stopped
        // right after.
        lanviza.begin(app, "test-app-token");
        waitUntil(() -> !server.requests("startSession").isEmpty(), 15000);
        lanviza.showFeedbackActivity();
        server.stop();
        // With the server gone, the form's data cannot be sent and stays on disk.
        fillAndSend(host, "", "while offline");
        // The condition never holds, so this just waits one full second for any send attempt to
        // fail before the files are counted.
        waitUntil(() -> false, 1000);
        assertEquals(2, files());

        // A new server and SDK instance act as a later run of the host; the kept feedback is sent
        // with no session token and then deleted.
        server = LanviZaServer.start();
        lanviza = newSdk();
        begin();
        waitUntil(() -> files() == 0, 15000);
        LanviZaServer.Request sent = server.requests("addAnonymousUserFeedback").get(0);
        assertNull(sent.param("sessionToken"));
        assertEquals("while offline", sent.param("text"));
        assertNotNull(sent.parts.get("screenshot"));
        assertEquals(0, files());
    }
}
