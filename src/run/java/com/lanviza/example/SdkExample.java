/*
 * Runs one session from start to end under Robolectric. It starts LanviZaServer, makes the
 * application look installed and points LanviZaImpl at the server. It then feeds the SDK a few
 * events and waits for the upload before printing what arrived. Whatever the SDK hands back to the
 * main thread only runs while waitUntil idles the main looper, so each wait is what lets the next
 * step see the SDK's answers.
 */
package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import com.lanviza.engine.LanviZaImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.lanviza.LanviZaServer;

/**
 * Embeds the SDK as a host app would, against the LanviZa server stand-in: begins a session, records
 * a screen name, a user event, a developer log and a network request, stops, waits for the upload
 * and prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {

    @Test
    public void recordSession() throws Exception {
        // Pass -Dsdk.log=true to get the SDK's log lines on standard output.
        if (Boolean.getBoolean("sdk.log")) ShadowLog.stream = System.out;
        LanviZaServer server = LanviZaServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // what installing the host app gives: its manifest's permissions and a signature
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The package info is edited directly so that it carries one signature made from fixed
        // text.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("host app signing certificate".getBytes())};

        LanviZaImpl lanviza = new LanviZaImpl();
        lanviza.setAppServerEndpoint(server.url());
        lanviza.begin(app, "example-app-token");
        // sessionUrl stays null until the start answer has been handed on through the main looper.
        waitUntil(() -> lanviza.sessionUrl() != null, 15000);
        System.out.println("Session: " + lanviza.sessionUrl());
        // With a condition that never holds, the wait always runs its full 1.5 s.
        waitUntil(() -> false, 1500); // the sensors report once a second

        lanviza.setScreenName("CheckoutScreen");
        lanviza.addUserEvent("checkout pressed");
        lanviza.ulog("Checkout", "cart holds 3 items");
        long now = System.currentTimeMillis();
        // The request is reported as starting 120 ms before now and ending now.
        lanviza.addNetworkEvent(URI.create("https://shop.example.test/api/cart"), "GET", 200, now - 120, now, 310, 2048, null);
        lanviza.stop();
        // stop() queues meta event 19 last and flushes
        waitUntil(() -> !server.metaEvents(19).isEmpty(), 20000);

        System.out.print(server.summary());
        for (LanviZaServer.Session s : server.sessions()) {
            System.out.println("start params of " + s.token + ": " + s.params.keySet());
            for (Map<String, Object> e : s.events) System.out.println("  event " + LanviZaServer.json(e));
        }
        server.stop();
    }

    /** Runs the main looper, where the SDK's answers are handed on, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        // Idles the looper before each check. On timeout it returns without failing, so the
        // caller's next step has to notice that the condition never held.
        for (long end = System.currentTimeMillis() + timeoutMillis; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            try {
                // Sleeps 20 ms between rounds so work on other threads can post its results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
