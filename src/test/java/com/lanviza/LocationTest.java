/*
 * Checks that onLocationChange turns a Location into event 6 with lat, long and accuracy, but only
 * when the server's session options include gps. The positive test grants fine-location permission
 * and sets the options before begin. The negative test stops the session and waits for the final
 * flush before asserting that no event 6 arrived.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;

import java.util.Map;

/** Location: onLocationChange gives Event 6 when the session's options enable gps. */
public class LocationTest extends SdkTestBase {

    private static Location location(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void locationIsRecordedWithGpsEnabled() {
        // The permission is granted before begin so the SDK's own location checks find it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // a host that has locations to give
        server.options = "gps";
        begin();
        lanviza.onLocationChange(location(48.2082, 16.3738, 12.5f));

        waitUntil(() -> !server.events(6).isEmpty(), 15000);
        Map<?, ?> data = (Map<?, ?>) server.events(6).get(0).get("data");
        // All three values compare as doubles; the tolerance of 1e-9 absorbs any rounding from the
        // JSON round trip.
        assertEquals(48.2082, ((Number) data.get("lat")).doubleValue(), 1e-9);
        assertEquals(16.3738, ((Number) data.get("long")).doubleValue(), 1e-9);
        assertEquals(12.5, ((Number) data.get("accuracy")).doubleValue(), 1e-9);
    }

    @Test
    public void locationIsIgnoredWithoutGpsOption() {
        begin();
        lanviza.onLocationChange(location(48.2082, 16.3738, 12.5f));
        lanviza.stop();

        // Meta 19 ends the final flush, so by then any event 6 would already have arrived.
        waitUntil(() -> !server.metaEvents(19).isEmpty(), 20000);
        assertTrue(server.events(6).isEmpty());
    }
}
