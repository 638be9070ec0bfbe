/*
 * Base for the app's Robolectric tests. Before each test it creates a fresh BackendServer, stores
 * its root under the Hawk key api_path, and registers a Recorder that collects onError messages
 * into errors; after the test the backend is stopped and Client is reset. A test first calls
 * signedIn(), which sets main. tapChat and pressFab then drive that activity, startedService()
 * turns the last startService intent into a running TDService, and landed() reads from Client what
 * reached a chat.
 */
package com.teldaria.app.t_forwarder;

import static com.teldaria.app.t_forwarder.AppStart.launch;
import static com.teldaria.app.t_forwarder.AppStart.signIn;
import static com.teldaria.app.t_forwarder.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.backend.BackendServer;

/** Signs in through the real screens against the stand-ins; helpers the app's tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Chat ids shared by the tests: incoming messages are posted to them with
     * Client.postIncomingMessage and read back with landed().
     */
    static final long BOB = 7700101, FAMILY = -200200, ADMINS = -1000000300300L, COFFEE = -1000000400400L, CHANNEL = -1000000500500L;

    BackendServer backend;
    MainActivity main;
    /**
     * Recorder appends to this list and the tests read it. The list is synchronized, so appends
     * and reads made from different threads are serialized.
     */
    final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // The argument sets the daily limit the app sees: with 50, the forwarding test expects 48
        // left after two messages are sent.
        backend = new BackendServer(50);
        // Stored before any sign-in, so the app's backend calls go to this server.
        Hawk.put("api_path", backend.apiRoot());
        App.instance.addTDHelperListener(new Recorder(errors));
    }

    @After
    public void tearDown() {
        backend.stop();
        Client.reset();
    }

    /** Signs in through the login screen and waits for the chats and today's counts. */
    MainActivity signedIn() {
        main = (MainActivity) signIn((LoginActivity) launch(), "+1 555 0100", "12345", "secret");
        // Returns only once the destination list is loaded and getMessageLeft is no longer -1, so
        // tests can read both straight away.
        waitUntil(() -> !main.getViewModel().getChatsDestination().isEmpty() && App.instance.getMessageLeft() != -1, 10000);
        return main;
    }

    /**
     * Collects matches depth first, the root included and children in index order. tapChat relies
     * on this order to take the source list as the first RecyclerView and the destination list as
     * the second.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Taps the chat's row in the source (list 0) or destination (list 1) list. */
    void tapChat(int list, String title) {
        RecyclerView recycler = views(main.getWindow().getDecorView(), RecyclerView.class).get(list);
        List<TdApi.Chat> chats = list == 0 ? main.getViewModel().getChats() : main.getViewModel().getChatsDestination();
        int position = 0;
        // A linear search by title. A title not in the list runs past the end and throws
        // IndexOutOfBoundsException.
        while (!chats.get(position).title.equals(title)) {
            position++;
        }
        // Rows that are not laid out have no view holder, so the list is scrolled first and the
        // holder is then awaited for up to 2 s.
        recycler.scrollToPosition(position);
        // Copied into a final local so the lambda can capture it.
        int at = position;
        waitUntil(() -> recycler.findViewHolderForAdapterPosition(at) != null, 2000);
        recycler.findViewHolderForAdapterPosition(at).itemView.performClick();
    }

    /** Creates the service that the app asked to start last, as Android would. */
    static ServiceController<TDService> startedService() {
        // getNextStartedService takes the intent off the shadow's queue, so each call consumes one
        // start, and a second call with no new start fails the assertion.
        Intent intent = shadowOf(App.instance).getNextStartedService();
        assertNotNull("no service was started", intent);
        assertEquals(TDService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers the intent with flags 0 and startId 1, as the system
        // would for a first start.
        ServiceController<TDService> service = Robolectric.buildService(TDService.class, intent).create().startCommand(0, 1);
        // The condition never holds, so this only lets the 200 ms pass for the service's
        // background work.
        waitUntil(() -> false, 200);
        return service;
    }

    static List<TdApi.Message> landed(long chatId, String text) {
        List<TdApi.Message> found = new ArrayList<>();
        for (TdApi.Message message : Client.messagesOf(chatId)) {
            // Only text messages whose text equals the given string count; other content types are
            // skipped.
            if (message.content instanceof TdApi.MessageText && ((TdApi.MessageText) message.content).text.text.equals(text)) {
                found.add(message);
            }
        }
        return found;
    }

    void pressFab() {
        main.getBinding().content.fab.performClick();
        // A condition that never holds just gives the click's handling 200 ms to finish.
        waitUntil(() -> false, 200);
    }

    /** Records what the app reports to its listeners. */
    static class Recorder implements TDHelper.TDHelperListener {
        final List<String> errors;

        Recorder(List<String> errors) {
            this.errors = errors;
        }

        @Override public void onNeedToAuthorization() {}
        @Override public void onGotAuthorization() {}
        @Override public void onNeedToEnterSMSCode() {}
        @Override public void onNeedToEnterPassword() {}
        @Override public void onError(String message) { errors.add(message); }
        @Override public void onGotNewMessage(TdApi.UpdateChatLastMessage chat) {}
        @Override public void onMessageCountsHasChanged(int sent, int left, int limit) {}
    }
}
