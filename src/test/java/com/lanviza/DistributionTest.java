/*
 * Checks that getDistributionStatus hands its listener a status built from the server's answer,
 * and a disabled status with no download URL once the server is stopped. Each test changes the
 * server's state and then reads the status through the status helper, which blocks until the
 * callback fires.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** Distribution status: the listener gets the server's answer, and a disabled status when there is none. */
public class DistributionTest extends SdkTestBase {

    private DistributionStatus status() {
        // The callback may run on another thread, so the answer passes through an AtomicReference
        // and is polled for up to 15 seconds; if none comes, null is returned and the first call
        // on it fails the test.
        AtomicReference<DistributionStatus> answer = new AtomicReference<>();
        lanviza.getDistributionStatus(app, "test-app-token", answer::set);
        waitUntil(() -> answer.get() != null, 15000);
        return answer.get();
    }

    @Test
    public void statusFollowsTheServer() {
        server.offerUpdate("2.0", new byte[]{1});
        DistributionStatus status = status();
        assertTrue(status.isEnabled());
        assertTrue(status.isAutoUpdateAvailable());
        assertEquals(server.updateUrl(), status.getAutoUpdateDownloadUrl());

        // With distribution off and the update withdrawn, the second call must reflect the new
        // server state, not the first answer.
        server.distributionEnabled = false;
        server.offerUpdate(null, null);
        status = status();
        assertFalse(status.isEnabled());
        assertFalse(status.isAutoUpdateAvailable());
    }

    @Test
    public void serverDownAnswersDisabled() {
        server.stop();
        DistributionStatus status = status();
        assertFalse(status.isEnabled());
        assertNull(status.getAutoUpdateDownloadUrl());
    }
}
