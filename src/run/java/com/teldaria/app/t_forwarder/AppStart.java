/*
 * Drives the app with Robolectric the way a user would, through activities, views and the main
 * looper only. start points Hawk at BackendServer, launches MainActivity and saves a screenshot.
 * When a phone is given and the login screen came up, it also signs in through that screen. Every
 * helper waits by idling the main looper with waitUntil. next builds whichever activity the
 * previous one started, so a screen that finishes and hands on is followed to its successor.
 */
package com.teldaria.app.t_forwarder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.orhanobut.hawk.Hawk;
import com.teldaria.app.t_forwarder.activity.LoginActivity;
import com.teldaria.app.t_forwarder.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * Starts the app as a phone would: App, then the launcher MainActivity, against the TDLib and
 * backend stand-ins, and leaves a PNG of the screen in target/app-start.png. A signed-out account
 * lands on the login screen; with -Dphone=… -Dcode=… [-Dpassword=…] the run signs in through it and
 * also writes target/app-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer(50);
        // The address is stored before launch so it is already in Hawk when the app starts.
        Hawk.put("api_path", backend.apiRoot());
        Activity screen = launch();
        save(screen, "app-start.png");
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        String phone = System.getProperty("phone");
        // Sign-in runs only when a phone is given and the login screen appeared; otherwise the run
        // ends after the first screenshot.
        if (phone != null && screen instanceof LoginActivity) {
            screen = signIn((LoginActivity) screen, phone, System.getProperty("code"), System.getProperty("password"));
            // A condition that never holds makes the wait idle the full 3 s, so the next screen
            // can settle before it is drawn.
            waitUntil(() -> false, 3000);
            save(screen, "app-main.png");
            System.out.println("Screen: " + screen.getClass().getSimpleName());
        }
        backend.stop();
    }

    /** The launcher MainActivity, or the screen it hands on to once TDLib reports the account's state. */
    public static Activity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        // MainActivity either finishes to hand on to another screen or stays and later reports
        // chats; either outcome ends the wait.
        waitUntil(() -> main.isFinishing() || main.getViewModel().getHasChats().get(), 10000);
        return main.isFinishing() ? next(main) : main;
    }

    /** Types each step into the login screen; ends on the screen that follows the last step. */
    public static Activity signIn(LoginActivity login, String phone, String code, String password) {
        enter(login, phone);
        enter(login, code);
        if (password != null) {
            enter(login, password);
        }
        // The login screen finishes once its last step is accepted, and next then builds the
        // screen it started.
        waitUntil(login::isFinishing, 10000);
        Activity after = next(login);
        waitUntil(() -> false, 1000);
        return after;
    }

    public static void enter(Activity login, String text) {
        // The title is read before typing, so a change of step can be detected by comparing it
        // afterwards.
        String before = login.<android.widget.TextView>findViewById(R.id.tvLoginTitle).getText().toString();
        login.<EditText>findViewById(R.id.etLoginInput).setText(text);
        login.findViewById(R.id.btnLoginNext).performClick();
        // Returns on the first of three outcomes: the screen finishes, the title moves to another
        // step, or an error text appears.
        waitUntil(() -> login.isFinishing() || !before.contentEquals(login.<android.widget.TextView>findViewById(R.id.tvLoginTitle).getText())
                || login.<android.widget.TextView>findViewById(R.id.tvLoginError).getText().length() > 0, 10000);
    }

    /** Builds the activity that the given one started last. */
    public static Activity next(Activity from) {
        // Requires that from has started an activity with an explicit component, whose class is
        // then loaded by name.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper, where the stand-ins' answers are handed on, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static File save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. A decor view filling the configured 411dp by 820dp
        // screen at xhdpi (2 px per dp) gives an 822 by 1640 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        // Creates target when it is missing; the result is ignored because mkdirs returns false
        // when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
