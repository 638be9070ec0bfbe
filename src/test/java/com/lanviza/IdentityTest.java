/*
 * Checks how setUserId, setAttribute and identify reach the server. Set before begin, they go in
 * the start request's identity JSON. Set after it, they update the session's userData and add meta
 * events 20. The tests read the server's session record and wait on the number of meta 20 events.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

import standin.lanviza.LanviZaServer;

/** Identify the user: before a session in the start request's identity, after it as setUserData and meta 20. */
public class IdentityTest extends SdkTestBase {

    @Test
    public void identityBeforeSessionGoesWithTheStart() {
        lanviza.setUserId("user-7");
        lanviza.setAttribute("email", "ann@example.test");
        lanviza.setAttribute("plan", "pro");
        begin();

        LanviZaServer.Session s = server.sessions().get(0);
        // Only email and correlationId appear in the identity JSON; the plan attribute shows up
        // only in a meta 20 event.
        assertEquals("{\"email\":\"ann@example.test\",\"correlationId\":\"user-7\"}", s.params.get("identity"));
        waitUntil(() -> server.metaEvents(20).size() == 2, 15000);
        assertTrue(server.metaEvents(20).toString(), server.metaEvents(20).toString().contains("plan=pro"));
    }

    @Test
    public void identityAfterSessionIsSentAsUserData() {
        begin();
        LanviZaServer.Session s = server.sessions().get(0);
        lanviza.identify("user-8", Map.of("email", "bob@example.test", "plan", "free"));
        // The second identify must leave no trace: its plan value is checked to be absent below.
        lanviza.identify("user-9", Map.of("plan", "ignored")); // only the first identify counts
        lanviza.setAttribute("team", "red");

        // Waits for both the userData update and the third meta 20 event before reading either.
        waitUntil(() -> "user-8".equals(s.userData.get("correlationId")) && server.metaEvents(20).size() == 3, 15000);
        assertEquals("bob@example.test", s.userData.get("email"));
        String meta = server.metaEvents(20).toString();
        assertTrue(meta, meta.contains("plan=free") && meta.contains("team=red") && meta.contains("email=bob@example.test") && !meta.contains("ignored"));

        // setUserId after identify still replaces correlationId in userData.
        lanviza.setUserId("user-10");
        waitUntil(() -> "user-10".equals(s.userData.get("correlationId")), 15000);
        assertEquals("user-10", s.userData.get("correlationId"));
    }
}
