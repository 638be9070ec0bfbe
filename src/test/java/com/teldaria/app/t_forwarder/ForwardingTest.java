/*
 * Drives forwarding end to end. Most tests sign in, pick chats, press the fab and turn the started
 * intent into a TDService, then post incoming messages through Client and check which chats
 * received them, the counts held by the backend and App, and the service's notifications. Other
 * tests start TDService directly to show that it stops itself when the selection, the network, the
 * daily limit or the user id rules out a run. The last ones check that the notification's stop
 * action and a second fab press end a run.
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

/** Forwarding from the fab to the destinations, with the service's guards and its stop. */
public class ForwardingTest extends AppTestBase {

    @Test
    public void theFabStartsForwardingToEveryDestinationOneASecond() {
        signedIn();
        // One source and two destinations, so every source message should arrive twice.
        tapChat(0, "Bob Stone");
        tapChat(1, "Family");
        tapChat(1, "Admins Room");
        pressFab();
        // The working flag is already set by the press itself, before the started service has been
        // created.
        assertTrue(main.getViewModel().getInWorking().get());
        ServiceController<TDService> service = startedService();
        assertTrue(Hawk.get("work_in_progress", false));

        Client.postIncomingMessage(BOB, "hello");
        // COFFEE was not picked as a source, so its message must not be forwarded anywhere.
        Client.postIncomingMessage(COFFEE, "not a source");
        waitUntil(() -> landed(FAMILY, "hello").size() == 1 && landed(ADMINS, "hello").size() == 1, 6000);
        assertEquals(1, landed(FAMILY, "hello").size());
        assertEquals(1, landed(ADMINS, "hello").size());
        // a copy, not a forward, while traditional forwarding is off
        assertNull(landed(FAMILY, "hello").get(0).forwardInfo);
        assertTrue(landed(CHANNEL, "not a source").isEmpty());
        // Each destination costs one message against the daily limit of 50: two are sent, leaving
        // 48.
        waitUntil(() -> backend.sentToday(Hawk.get("user_id", 0L)) == 2, 3000);
        assertEquals(2, App.instance.getMessageCountToday());
        assertEquals(48, App.instance.getMessageLeft());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification shows the message_sent string followed by the count, here "
        // 2".
        assertEquals(main.getString(R.string.message_sent) + " 2", shadowOf(notification).getContentText().toString());
        service.destroy();
    }

    @Test
    public void traditionalForwardingForwardsInsteadOfCopying() {
        signedIn();
        // With cb_copy_past_messages clicked, the message that lands keeps forwardInfo pointing at
        // the source chat instead of arriving as a plain copy.
        main.findViewById(R.id.cb_copy_past_messages).performClick();
        tapChat(0, "Bob Stone");
        tapChat(1, "Family");
        pressFab();
        ServiceController<TDService> service = startedService();
        Client.postIncomingMessage(BOB, "forward me");
        waitUntil(() -> !landed(FAMILY, "forward me").isEmpty(), 4000);
        assertEquals(BOB, landed(FAMILY, "forward me").get(0).forwardInfo.fromChatId);
        service.destroy();
    }

    @Test
    public void theFabRefusesAMissingOrClashingSelection() {
        signedIn();
        // The presses hit the checks in order: no source, then no destination, then a chat that is
        // both. Each refusal puts its own string into onErrorEvent.
        pressFab();
        assertEquals(main.getString(R.string.error_message_no_source_chats), main.getViewModel().getOnErrorEvent().getValue());
        tapChat(0, "Family");
        pressFab();
        assertEquals(main.getString(R.string.error_message_select_destination_chat), main.getViewModel().getOnErrorEvent().getValue());
        // Family is now both a source and a destination.
        tapChat(1, "Family");
        pressFab();
        assertEquals(main.getString(R.string.error_message_chat_sourse_is_not_destination), main.getViewModel().getOnErrorEvent().getValue());
        assertFalse(main.getViewModel().getInWorking().get());
        // None of the refused presses started the service or set the working flag.
        assertNull(shadowOf(App.instance).getNextStartedService());
    }

    @Test
    public void theServiceGuardsStopItWithTheirMessage() {
        signedIn();
        // no stored selection
        App.instance.startService(new Intent(App.instance, TDService.class));
        ServiceController<TDService> service = startedService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(errors.contains(main.getString(R.string.select_a_chat_source)));

        // offline
        ConnectivityManager connectivity = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device counts as offline for the next start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        App.instance.startService(new Intent(App.instance, TDService.class));
        assertTrue(shadowOf(startedService().get()).isStoppedBySelf());
        assertTrue(errors.contains(main.getString(R.string.network_is_unavailable)));
    }

    @Test
    public void unknownCountsAreFetchedAndTheServiceRestarted() throws Exception {
        App.instance.getTdHelper();
        backend.stop();
        // A limit of 1 means the first forwarded message uses up the day.
        backend = new BackendServer(1);
        Hawk.put("api_path", backend.apiRoot());
        // The selection is written straight to the Hawk keys as maps from chat id to true,
        // skipping the screens.
        Hawk.put("source_chat_ids", new java.util.HashMap<>(Collections.singletonMap(BOB, true)));
        Hawk.put("destination_chat_ids", new java.util.HashMap<>(Collections.singletonMap(FAMILY, true)));
        signedIn();
        // With a limit of 1 and nothing sent yet, one message is left.
        assertEquals(1, App.instance.getMessageLeft());
        App.instance.startService(new Intent(App.instance, TDService.class));
        ServiceController<TDService> service = startedService();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // the limit is reached mid-run: the service stops with the limit notification
        Client.postIncomingMessage(BOB, "one");
        // The first forward reaches the limit; the second message must then stop the service
        // instead of being sent.
        waitUntil(() -> App.instance.isHasLimit(), 4000);
        Client.postIncomingMessage(BOB, "two");
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 4000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(landed(FAMILY, "two").isEmpty());
        NotificationManager notifications = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // The limit notification is read back by id 125, the id it is posted under.
        Notification limit = shadowOf(notifications).getNotification(125);
        assertEquals(main.getString(R.string.message_limit_has_reached), shadowOf(limit).getContentText().toString());
        // its tap opens the unlock page
        Intent tap = shadowOf(limit.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(2, opened.getViewModel().getSelectedTab().get());

        // a new start is refused while the limit holds
        service.destroy();
        // With the limit still reached, a fresh start stops at once and reports the limit message.
        App.instance.startService(new Intent(App.instance, TDService.class));
        assertTrue(shadowOf(startedService().get()).isStoppedBySelf());
        assertTrue(errors.contains(main.getString(R.string.message_limit_has_reached)));
    }

    @Test
    public void theNotificationsStopActionStopsForwarding() {
        signedIn();
        tapChat(0, "Bob Stone");
        tapChat(1, "Family");
        pressFab();
        ServiceController<TDService> service = startedService();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The saved intent of the notification's first action is redelivered as startId 2, as a
        // tap on that action would do.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        waitUntil(() -> false, 100);
        // The default true means this can only pass if work_in_progress was actually stored as
        // false.
        assertFalse(Hawk.get("work_in_progress", true));
        assertFalse(main.getViewModel().getInWorking().get());

        // a second tap on the fab while the service runs stops it too
        pressFab();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(App.instance, TDService.class);
        // The app finds running services through ActivityManager, so TDService is listed there;
        // the next press then takes the stop path.
        shadowOf((ActivityManager) App.instance.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        pressFab();
        assertFalse(main.getViewModel().getInWorking().get());
        // The stop reaches TDService through stopService, which the shadow records.
        assertEquals(TDService.class.getName(), shadowOf(App.instance).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aUserUnknownToTheBackendIsSentToSignIn() {
        // signed out with no user id, the backend is not asked, even when the network comes back
        launch();
        // A connectivity broadcast while signed out with no user id must not lead to a backend
        // call, so no error may be recorded.
        App.instance.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> false, 1000);
        assertTrue(errors.isEmpty());

        // code 312 from the backend while the counts are fetched at the service's start
        Hawk.put("user_id", 0L);
        App.instance.startService(new Intent(App.instance, TDService.class));
        assertTrue(shadowOf(startedService().get()).isStoppedBySelf());
        waitUntil(() -> !errors.isEmpty(), 4000);
        assertEquals("Please sign in again", errors.get(0));
        Intent login = shadowOf(App.instance).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen is started from the application context rather than an activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
