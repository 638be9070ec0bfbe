/*
 * Sets each test up with a fresh LanviZaServer, the Robolectric application with network
 * permissions and a package signature, and a new LanviZaImpl whose app endpoint points at that
 * server. Tests use begin to start a session and block until it has a URL, and waitUntil to poll
 * for what the server records asynchronously. After each test the SDK is stopped before the
 * server, so no session outlives its test.
 */
package com.lanviza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;

import com.lanviza.engine.LanviZaImpl;
import com.lanviza.example.SdkExample;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.lanviza.LanviZaServer;

/** A host app with the SDK, against the LanviZa server stand-in; helpers the SDK's tests share. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SdkTestBase {

    protected LanviZaServer server;
    protected Application app;
    protected LanviZaImpl lanviza;

    @Before
    public void startHost() throws Exception {
        server = LanviZaServer.start();
        app = RuntimeEnvironment.getApplication();
        // what installing the host app gives: its manifest's permissions and a signature
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Writes the signatures straight into the package info Robolectric holds for the app, so
        // the SDK finds one when it reads its own package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("host app signing certificate".getBytes())};
        lanviza = newSdk();
    }

    @After
    public void stopServer() {
        // a session left running would go on recording into the next test's windows
        lanviza.stop();
        server.stop();
    }

    /** A fresh SDK instance pointed at the stand-in, as a new process of the host would have. */
    protected LanviZaImpl newSdk() {
        LanviZaImpl sdk = new LanviZaImpl();
        // Each instance keeps the URL given here, so a test that replaces server must call newSdk
        // again.
        sdk.setAppServerEndpoint(server.url());
        return sdk;
    }

    /** Begins a session and waits until the server has started it. */
    protected void begin() {
        lanviza.begin(app, "test-app-token");
        // sessionUrl stays null until the start request has been answered, so this waits out the
        // round trip.
        waitUntil(() -> lanviza.sessionUrl() != null, 15000);
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        // Polls the condition through SdkExample's routine, up to the timeout in milliseconds.
        SdkExample.waitUntil(condition, timeoutMillis);
    }
}
