/*
 * Checks three rules that sessions depend on. The first is how OptionsParser merges the server's
 * option strings with DeveloperOptions. The second is how a redirect answered to startSession
 * moves the app endpoint and is kept across instances until its expiry passes. The third is how
 * event times are sent as seconds since the session's startTime. The options test calls the parser
 * directly, and the others go through begin and the server's recorded requests and events.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanviza.config.Options;
import com.lanviza.config.OptionsParser;
import com.lanviza.modules.logs.LogListener;
import com.lanviza.utils.Strings;

import org.junit.Test;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.lanviza.LanviZaServer;

/** The rules the session jobs rest on: options, the endpoint redirect, event times. */
public class SessionRulesTest extends SdkTestBase {

    /** A recorder left running would wrap the next test's windows (once per process) and tick on. */
    @Test
    public void serverOptionsAreParsedAndTheDeveloperOptionsOverrideThem() {
        DeveloperOptions developer = new DeveloperOptions();
        OptionsParser parser = new OptionsParser(app, developer);
        // The list mixes a leading space, an on-then-off pair, an unknown name and a malformed
        // number: cpu followed by -cpu ends off, bogus is ignored, and maxShakes=x keeps its
        // default of 3.
        String[] server = " video,cpu,-cpu,gps,bogus,jpegQuality=55,videoScaling=0.5,sessionLengthCap=-1,maxShakes=x".split(",");
        Options o = parser.parseSessionOptions(server);
        assertTrue(o.isVideoEnabled() && o.isGpsEnabled());
        assertFalse(o.isCpuEnabled() || o.isLogcatEnabled() || o.isShakeForFeedbackEnabled());
        assertEquals(55, o.getJpegQuality());
        assertEquals(0.5f, o.getVideoScaling(), 0);
        assertEquals(-1, o.getSessionLengthCap());
        assertEquals(3, o.getMaxShakesAllowed()); // a bad value keeps the default

        // Developer settings win over the same server list: video and gps go off, cpu goes on, and
        // a 30-second limit is read as 30000 ms. The shake form comes on through the
        // screenshot|shake value.
        developer.disableVideo();
        developer.enableMetric("cpu");
        developer.disableMetric("gps");
        developer.setMaxSessionLength(30);
        developer.enableFeedbackForm("screenshot|shake");
        o = parser.parseSessionOptions(server);
        assertTrue(o.isCpuEnabled() && o.isShakeForFeedbackEnabled());
        assertFalse(o.isVideoEnabled() || o.isGpsEnabled());
        assertEquals(30000, o.getSessionLengthCap());

        // enableVideo with "low" and "small" gives JPEG quality 40 and scaling 0.25, and a maximum
        // length of 0 gives a cap of -1. Metrics set through setOptions turn gps on although the
        // server list lacks it, and disableFeedbackForm overrides the server's shake.
        developer.enableVideo("low", "small", 0);
        developer.setMaxSessionLength(0);
        developer.disableFeedbackForm();
        developer.setOptions(Map.of(Strings.METRICS, "gps"));
        o = parser.parseSessionOptions(new String[]{"shake"});
        assertTrue(o.isVideoEnabled() && o.isGpsEnabled());
        assertFalse(o.isCpuEnabled() || o.isShakeForFeedbackEnabled());
        assertEquals(40, o.getJpegQuality());
        assertEquals(0.25f, o.getVideoScaling(), 0);
        assertEquals(-1, o.getSessionLengthCap());
    }

    String lastStartPath() {
        List<LanviZaServer.Request> starts = server.requests("startSession");
        return starts.get(starts.size() - 1).path;
    }

    @Test
    public void aRedirectMovesTheAppEndpointUntilItExpires() {
        // plain http is made https; the rest of the address stays as sent
        server.redirectNextStart(server.url().replace("https:", "http:") + "httpapi/");
        begin();
        assertNotNull(lanviza.sessionUrl());
        // The first start goes to the original path, and the redirect answer makes the SDK repeat
        // the start at the new address within the same begin.
        assertEquals("/services/", server.requests("startSession").get(0).path);
        assertEquals("/httpapi/services/", lastStartPath());
        lanviza.stop();

        lanviza = newSdk(); // a later run keeps the redirect
        begin();
        assertNotNull(lanviza.sessionUrl());
        assertEquals("/httpapi/services/", lastStartPath());
        lanviza.stop();

        // A past date under the expiry key makes the next instance drop the redirect; commit
        // writes synchronously, so newSdk's instance reads the new value.
        app.getSharedPreferences("lanviza.endpoint", 0).edit().putString(Strings.LANVIZA_REDIRECT_EXPIRATION_KEY, "2000-01-01").commit();
        lanviza = newSdk();
        begin();
        assertEquals("/services/", lastStartPath());
        // Four starts in all: two for the redirected begin and one for each later begin.
        assertEquals(4, server.requests("startSession").size());
    }

    @Test
    public void eventTimesAreSecondsSinceTheSessionStart() throws Exception {
        begin();
        LanviZaServer.Session s = server.sessions().get(0);
        long start = Long.parseLong(s.params.get("startTime"));
        LogListener lines = SessionTest.logLines(lanviza);
        // A line dated 5 s before the start is dropped, and one dated 2.5 s after is sent with
        // time 2.5; the network event that starts 1500 ms after the start gets time 1.5.
        lines.onNewLog(start - 5000, "I", "Shop", "before the session");
        lines.onNewLog(start + 2500, "I", "Shop", "line");
        lanviza.addNetworkEvent(URI.create("https://shop.test/cart"), "GET", 200, start + 1500, start + 1700, 1, 1, null);
        // ulog and addUserEvent stamp the current time, so their times can only be bounded by
        // clock readings taken around the calls.
        long before = System.currentTimeMillis();
        lanviza.ulog("Checkout", "now");
        lanviza.addUserEvent("now");
        long after = System.currentTimeMillis();
        lanviza.stop();
        waitUntil(() -> !SessionTest.meta(s, 19).isEmpty(), 20000);

        assertEquals(List.of(2.5), times(s, 13, "tag", "Shop"));
        assertEquals(List.of(1.5), times(s, 24, "host", "shop.test"));
        for (double t : List.of(times(s, 13, "tag", "Checkout").get(0), times(s, 25, "name", "now").get(0))) {
            // Example: with before − start = 300 ms and after − start = 310 ms, each time must lie
            // between 0.3 and 0.31.
            assertTrue(String.valueOf(t), t >= (before - start) / 1000.0 && t <= (after - start) / 1000.0);
        }
    }

    /** The times of the session's events of this type whose data holds key = value. */
    static List<Double> times(LanviZaServer.Session s, int type, String key, Object value) {
        List<Double> out = new ArrayList<>();
        for (Map<String, Object> e : s.events) {
            // Matches both the event type and one data entry; equals compares types too, so a
            // String value never matches a number.
            if (((Number) e.get("type")).intValue() == type && value.equals(((Map<?, ?>) e.get("data")).get(key))) {
                out.add(((Number) e.get("time")).doubleValue());
            }
        }
        return out;
    }
}
