/*
 * Builds an activity with four coloured text rows and a numeric password field, hides the first
 * three rows by three different routes, then starts recording and checks what was recorded. The
 * first addScreenshot request body is decoded and sampled pixel by pixel. Taps go through the
 * decor view, but only after the window callback has become a TouchHelper. stop() is called, and
 * meta event 19 is awaited, before the touch events (type 3) and the text events (types 23 and 28)
 * are read from the server.
 */
package com.lanviza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.SdkTestBase;
import com.lanviza.utils.TouchHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.lanviza.LanviZaServer;

/**
 * Hidden views (hideView(View), hideView(id) and a log line tagged lanviza-secure-viewid): drawn
 * transparent in the uploaded screenshot, left out of the view tree and on-screen text, their touches
 * not recorded. The log line goes in where the SDK's log readers hand lines on (no logcat here).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HiddenViewsTest extends SdkTestBase {

    /**
     * Uses integer division, so odd sizes round down: a view at (0, 80) sized 480x80 gives (240,
     * 120).
     */
    private static int[] center(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return new int[]{at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    /**
     * DOWN and UP share one timestamp and one point. Each event is recycled after dispatch because
     * obtain() hands out pooled objects.
     */
    private static void tap(View decor, int[] at) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, at[0], at[1], 0);
            decor.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void hiddenViewsAreMaskedAndTheirTouchesSkipped() throws Exception {
        // Turns on the view tree and on-screen text, which the final JSON search over events 23
        // and 28 relies on.
        server.options = "video,recordViewTree,recordTextOnScreen";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int[] colors = {Color.RED, Color.GREEN, Color.MAGENTA, Color.BLUE};
        List<TextView> views = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            TextView v = new TextView(activity);
            v.setText("text " + i);
            v.setBackgroundColor(colors[i]);
            // Each row is full width and 80 pixels high and they stack vertically, so each row has
            // its own centre y; row 3's centre y is what both recorded touches must carry.
            root.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, 80);
            views.add(v);
        }
        // The ids let rows 1 and 2 be hidden by id instead of by reference.
        views.get(1).setId(4242);
        views.get(2).setId(4343);
        EditText pin = new EditText(activity);
        // With the password variation the field draws dots rather than digits. Its text "4321"
        // must then never appear in the recorded text.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setText("4321");
        pin.setTextSize(40);
        pin.setTextColor(Color.BLACK);
        // With no background and no cursor, the only dark pixels in the field's box could come
        // from its dots.
        pin.setBackground(null);
        pin.setCursorVisible(false);
        root.addView(pin, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        activity.setContentView(root);
        // Row 0 is hidden by reference, row 1 by id, and row 2 through a log line carrying its id,
        // handed straight to the log listener.
        lanviza.hideView(views.get(0));
        lanviza.hideView(4242);
        lanviza.logListener.onNewLog(System.currentTimeMillis(), "I", "lanviza-secure-viewid", "4343");
        begin();

        waitUntil(() -> !server.requests("addScreenshot").isEmpty(), 30000);
        BufferedImage shot = ImageIO.read(new ByteArrayInputStream(server.requests("addScreenshot").get(0).body));
        for (int i = 0; i < 4; i++) {
            int[] at = center(views.get(i));
            // Hidden rows must show the white root behind them and row 3 its own blue. For
            // example, row 1 still drawn green would fail on the red and blue channels.
            int rgb = shot.getRGB(at[0], at[1]), want = i < 3 ? Color.WHITE : Color.BLUE;
            for (int shift = 0; shift < 24; shift += 8) {
                // Shifts 0, 8 and 16 pick out blue, green and red. Each channel may differ from
                // the expected value by up to 24.
                assertEquals("view " + i, want >> shift & 0xff, rgb >> shift & 0xff, 24);
            }
        }
        // a PIN field's dots are drawn transparent on the white screen
        int[] at = new int[2];
        pin.getLocationOnScreen(at);
        for (int x = at[0]; x < at[0] + pin.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + pin.getHeight(); y++) {
                // Only the blue byte is read. White is 255 there, so any value of 160 or below
                // means a dark dot was drawn somewhere in the field.
                assertTrue("pin at " + x + "," + y, (shot.getRGB(x, y) & 0xff) > 160);
            }
        }

        View decor = activity.getWindow().getDecorView();
        // Touches are recorded only through the TouchHelper callback, so a tap sent before this
        // wait would leave no event.
        waitUntil(() -> activity.getWindow().getCallback() instanceof TouchHelper, 15000);
        // One tap on a hidden row and one on the visible row; only the second may be recorded.
        tap(decor, center(views.get(0)));
        tap(decor, center(views.get(3)));
        lanviza.stop();
        waitUntil(() -> !server.metaEvents(19).isEmpty(), 20000);

        int[] shown = center(views.get(3));
        // The single tap on row 3 yields a DOWN and an UP event. The hidden row's tap yields none,
        // so both events must carry row 3's centre y.
        assertEquals(2, server.events(3).size());
        for (Map<String, Object> touch : server.events(3)) {
            Map<?, ?> d = (Map<?, ?>) touch.get("data");
            assertEquals(shown[1], ((Number) d.get("y")).intValue());
        }
        // Both event lists are joined as JSON so that a single substring search covers the view
        // tree and the on-screen text.
        String recorded = LanviZaServer.json(server.events(23)) + LanviZaServer.json(server.events(28));
        assertTrue(recorded.contains("text 3"));
        assertFalse(recorded.contains("4321"));
        for (int i = 0; i < 3; i++) assertFalse(recorded.contains("text " + i));
    }
}
