package com.teldaria.app.t_forwarder;

import static com.teldaria.app.t_forwarder.AppStart.enter;
import static com.teldaria.app.t_forwarder.AppStart.launch;
import static com.teldaria.app.t_forwarder.AppStart.next;
import static com.teldaria.app.t_forwarder.AppStart.signIn;
import static com.teldaria.app.t_forwarder.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.teldaria.app.t_forwarder.activity.LoginActivity;
import com.teldaria.app.t_forwarder.activity.MainActivity;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void tearDown() {
        Client.reset();
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private static List<String> titles(List<TdApi.Chat> chats) {
        List<String> titles = new ArrayList<>();
        for (TdApi.Chat chat : chats) {
            titles.add(chat.title);
        }
        return titles;
    }

    @Test
    public void signInFromTheLauncherShowsProfileAndChats() {
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        MainActivity main = (MainActivity) signIn((LoginActivity) login, "+1 555 0100", "12345", "secret");
        waitUntil(() -> !main.getViewModel().getChats().isEmpty() && text(main, R.id.tvPhone).length() > 0, 10000);

        assertEquals("Alice Tester", text(main, R.id.tvName));
        assertTrue(text(main, R.id.tvPhone).contains("5550100"));
        List<String> sources = titles(main.getViewModel().getChats());
        List<String> destinations = titles(main.getViewModel().getChatsDestination());
        assertEquals(5, sources.size());
        assertTrue(sources.contains("Coffee Lovers"));
        assertTrue(destinations.contains("My Channel"));
        assertTrue(destinations.contains("Admins Room"));
        // a supergroup where the user is a plain member is no destination
        assertTrue(!destinations.contains("Coffee Lovers"));
    }

    @Test
    public void wrongCodeStaysOnTheCodeStepAndAnInvalidPhoneIsRefused() {
        LoginActivity login = (LoginActivity) launch();
        enter(login, "not a phone");
        assertEquals(login.getString(R.string.login_phone_invalid), text(login, R.id.tvLoginError));
        assertEquals(login.getString(R.string.login_enter_phone), text(login, R.id.tvLoginTitle));

        enter(login, "+1 555 0100");
        assertEquals(login.getString(R.string.login_enter_code), text(login, R.id.tvLoginTitle));
        enter(login, "99999");
        assertTrue(text(login, R.id.tvLoginError).contains("PHONE_CODE_INVALID"));
        assertEquals(login.getString(R.string.login_enter_code), text(login, R.id.tvLoginTitle));
    }

    @Test
    public void restartAfterAHalfDoneSignInResumesAtTheCode() {
        LoginActivity login = (LoginActivity) launch();
        enter(login, "+1 555 0100");
        login.finish();
        // a new TDLib client over the same database, as after a restart of the app
        App.instance.getTdHelper().reconnect();
        Activity again = launch();
        assertTrue(again instanceof LoginActivity);
        waitUntil(() -> text(again, R.id.tvLoginTitle).equals(again.getString(R.string.login_enter_code)), 5000);
        assertEquals(again.getString(R.string.login_enter_code), text(again, R.id.tvLoginTitle));
    }

    @Test
    public void aNumberStarting99966OpensTheDemo() {
        LoginActivity login = (LoginActivity) launch();
        enter(login, "9996612345");
        MainActivity main = (MainActivity) next(login);
        assertTrue(App.instance.isDemo());
        assertEquals("Demo", text(main, R.id.tvName));
        assertEquals("9996612345", text(main, R.id.tvPhone));
    }
}
