/*
 * Checks that logThrowable, given either a Throwable or text, sends meta events 24 carrying the
 * stack trace or the text together with a source. Only five are sent per session, and the count
 * starts afresh with the next session.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Map;

/** Handled throwables: logThrowable reaches the server as meta events 24, at most five a session. */
public class LogThrowableTest extends SdkTestBase {

    private static Map<?, ?> data(Map<String, Object> metaEvent) {
        // The throwable's fields sit one level down, in the data map inside the meta event's data.
        return (Map<?, ?>) ((Map<?, ?>) metaEvent.get("data")).get("data");
    }

    @Test
    public void throwablesAndTextsAreSentUpToFiveASession() {
        begin();
        lanviza.logThrowable(new IllegalArgumentException("handled"));
        lanviza.logThrowable("described in text");
        // Six calls in all: the first five are kept, so the last one kept is "more 2" and "more 3"
        // is dropped.
        for (int i = 0; i < 4; i++) lanviza.logThrowable("more " + i);
        lanviza.stop();
        waitUntil(() -> !server.metaEvents(19).isEmpty(), 20000);
        List<Map<String, Object>> logged = server.metaEvents(24);
        assertEquals(5, logged.size());
        // A Throwable is sent as its stack trace, beginning with its toString and a frame in this
        // test class.
        assertTrue(((String) data(logged.get(0)).get("throwable")).startsWith("java.lang.IllegalArgumentException: handled\n\tat com.lanviza.LogThrowableTest"));
        assertEquals("developer", data(logged.get(0)).get("source"));
        assertEquals("described in text", data(logged.get(1)).get("throwable"));
        assertEquals("more 2", data(logged.get(4)).get("throwable"));

        begin();
        lanviza.logThrowable("next session");
        lanviza.stop();
        waitUntil(() -> server.metaEvents(19).size() == 2, 20000);
        // Six in total shows the cap was reset for the new session, which got its one entry.
        assertEquals(6, server.metaEvents(24).size());
        assertEquals("next session", data(server.metaEvents(24).get(5)).get("throwable"));
    }
}
