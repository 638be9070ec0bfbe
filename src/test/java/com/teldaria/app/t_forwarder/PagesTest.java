/*
 * Exercises the drawer pages of a signed-in MainActivity. drawer() selects a menu item as the
 * navigation view would and waits, and the tests then read the view model's selected tab and
 * texts. One test runs under StoredPremiumApp to show that a premium flag stored before start does
 * not make isPremium true, while checkPurchaseOnBE with a token the backend has marked paid does.
 * The other tests cover the about page's version text and store intent, and a logout that clears
 * the stored chat selection before signing in again.
 */
package com.teldaria.app.t_forwarder;

import static com.teldaria.app.t_forwarder.AppStart.next;
import static com.teldaria.app.t_forwarder.AppStart.signIn;
import static com.teldaria.app.t_forwarder.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.orhanobut.hawk.Hawk;
import com.teldaria.app.t_forwarder.activity.LoginActivity;
import com.teldaria.app.t_forwarder.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The quota, unlock and about pages, and logging out and in again. */
public class PagesTest extends AppTestBase {

    /**
     * Calls the activity's navigation listener directly with the menu item, then gives it 100 ms.
     */
    void drawer(int item) {
        main.onNavigationItemSelected(main.getBinding().navView.getMenu().findItem(item));
        waitUntil(() -> false, 100);
    }

    /** An app whose earlier run left a premium flag in its storage. */
    public static class StoredPremiumApp extends App {
        @Override
        public void onCreate() {
            // Hawk must be initialised before put. super.onCreate runs afterwards, so the flag is
            // already stored when App starts.
            Hawk.init(this).build();
            Hawk.put("is_premium", true);
            super.onCreate();
        }
    }

    @Test
    @Config(application = StoredPremiumApp.class)
    public void todaysQuotaIsShownAndThePurchaseStaysUnpaid() {
        signedIn();
        // The statistic text ends with 50, the daily limit the base class gives the backend.
        assertTrue(main.getViewModel().getStatisticText().get().toString().endsWith("50"));
        drawer(R.id.nav_unlock_app);
        assertEquals(2, main.getViewModel().getSelectedTab().get());
        assertTrue(main.getViewModel().getMessagesLimitText().get().toString().contains("50"));

        // no Play Store here: buying and restoring leave the app unpaid
        main.findViewById(R.id.btnUnlockApp).performClick();
        main.findViewById(R.id.btnRestoreIAP).performClick();
        waitUntil(() -> false, 500);
        assertFalse(App.instance.isPremium());
        // A token the backend has not marked as paid leaves isPremium false and keeps the unlock
        // item in the drawer.
        App.instance.checkPurchaseOnBE("token-unpaid");
        waitUntil(() -> false, 1000);
        assertFalse(App.instance.isPremium());
        assertTrue(main.getBinding().navView.getMenu().findItem(R.id.nav_unlock_app).isVisible());

        // a purchase that the backend confirms lifts the limit
        backend.markPaid("token-paid");
        App.instance.checkPurchaseOnBE("token-paid");
        waitUntil(App.instance::isPremium, 3000);
        waitUntil(() -> false, 300);
        assertFalse(main.getBinding().navView.getMenu().findItem(R.id.nav_unlock_app).isVisible());
        // Once premium, the unlock item is hidden, the tab returns to 0 and a dialog is showing.
        assertEquals(0, main.getViewModel().getSelectedTab().get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theAboutPageShowsTheVersionAndOpensTheStorePage() {
        signedIn();
        drawer(R.id.nav_about);
        assertEquals(1, main.getViewModel().getSelectedTab().get());
        assertEquals("Version 1.4.24", main.<TextView>findViewById(R.id.tvVersionName).getText().toString());
        assertTrue(main.<TextView>findViewById(R.id.tv_privacy_policy).getText().length() > 0);
        main.findViewById(R.id.btnWriteToAuthor).performClick();
        // The button's started activity is a VIEW intent for the app's own store page.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.teldaria.app.t_forwarder", store.getDataString());
    }

    @Test
    public void logoutClearsTheSelectionAndSigningInAgainWorks() {
        signedIn();
        tapChat(0, "Bob Stone");
        tapChat(1, "Family");
        pressFab();
        // The service is created and destroyed straight away; only the selection that the fab
        // stored matters here.
        startedService().destroy();
        assertTrue(Hawk.contains("source_chat_ids"));

        drawer(R.id.nav_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(main::isFinishing, 5000);
        assertFalse(main.getViewModel().getInWorking().get());
        assertFalse(Hawk.contains("source_chat_ids"));
        assertFalse(Hawk.contains("destination_chat_ids"));
        // The activity started after main is the login screen, which is used to sign in again.
        LoginActivity login = (LoginActivity) next(main);
        waitUntil(() -> false, 500);

        MainActivity back = (MainActivity) signIn(login, "+1 555 0100", "12345", "secret");
        waitUntil(() -> !back.getViewModel().getChats().isEmpty(), 5000);
        // Signing in again loads the source chat list afresh, with five chats.
        assertEquals(5, back.getViewModel().getChats().size());
    }
}
