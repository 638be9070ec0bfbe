package com.teldaria.app.t_forwarder;

import static com.teldaria.app.t_forwarder.AppStart.enter;
import static com.teldaria.app.t_forwarder.AppStart.launch;
import static com.teldaria.app.t_forwarder.AppStart.next;
import static com.teldaria.app.t_forwarder.AppStart.signIn;
import static com.teldaria.app.t_forwarder.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.hawk.Hawk;
import com.teldaria.app.t_forwarder.activity.LoginActivity;
import com.teldaria.app.t_forwarder.activity.MainActivity;

import org.drinkless.td.libcore.telegram.Client;
import org.drinkless.td.libcore.telegram.TdApi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // the app asks its backend once signed in; no request leaves this machine
        backend = new BackendServer(50);
        Hawk.put("api_path", backend.apiRoot());
    }

    @After
    public void tearDown() {
        backend.stop();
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

        // a photo that can't be downloaded ends its stream with the error
        TestObserver<Bitmap> photo = App.instance.getTdHelper().getPhotoFile(424242).subscribeOn(Schedulers.io()).test();
        photo.awaitTerminalEvent(5, TimeUnit.SECONDS);
        photo.assertError(Throwable.class);
    }

    @Test
    public void aReusedChatRowShowsOnlyItsOwnPhoto() {
        MainActivity main = (MainActivity) signIn((LoginActivity) launch(), "+1 555 0100", "12345", "secret");
        waitUntil(() -> !main.getViewModel().getChats().isEmpty(), 10000);
        List<String> sources = titles(main.getViewModel().getChats());
        RecyclerView list = AppTestBase.views(main.getWindow().getDecorView(), RecyclerView.class).get(0);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        ImageView image = row.itemView.findViewById(R.id.imageView);

        adapter.bindViewHolder(row, sources.indexOf("Bob Stone"));
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable, 5000);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // rebound to a chat without a photo before Bob's photo comes again
        adapter.bindViewHolder(row, sources.indexOf("Bob Stone"));
        adapter.bindViewHolder(row, sources.indexOf("Family"));
        waitUntil(() -> false, 1500);
        assertFalse(image.getDrawable() instanceof BitmapDrawable);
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
