package com.teldaria.app.t_forwarder;

import static com.teldaria.app.t_forwarder.AppStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.chip.Chip;
import com.orhanobut.hawk.Hawk;
import com.teldaria.app.t_forwarder.activity.MainActivity;
import com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsFragment;
import com.teldaria.app.t_forwarder.widget.ForwarderWidgetProvider;

import org.drinkless.td.libcore.telegram.Client;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The additional settings (word filter, traditional forwarding, auto-run) and the widget. */
public class SettingsTest extends AppTestBase {

    Button button(int text) {
        for (Button button : views(main.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals(main.getString(text))) {
                return button;
            }
        }
        throw new AssertionError("no button " + main.getString(text));
    }

    void addWord(String word) {
        main.<EditText>findViewById(R.id.et_filter_word).setText(word);
        button(R.string.add).performClick();
        waitUntil(() -> false, 100);
    }

    List<String> chips(MainActivity activity) {
        List<String> chips = new ArrayList<>();
        for (Chip chip : views(activity.getWindow().getDecorView(), Chip.class)) {
            chips.add(chip.getText().toString());
        }
        return chips;
    }

    @Test
    public void theWordFilterIsEditedAndAppliedByTheService() {
        signedIn();
        main.findViewById(R.id.cbFilters).performClick();
        addWord("sale");
        addWord("promo");
        addWord("sale");
        assertTrue(views(main.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(view -> view.getText().toString().equals(main.getString(R.string.filter_has_already_been_added))));
        assertEquals(List.of("sale", "promo"), chips(main));
        assertEquals(List.of("sale", "promo"), Hawk.get("filterWords"));

        // include mode: only texts with a word go out
        tapChat(0, "Bob Stone");
        tapChat(1, "Family");
        pressFab();
        ServiceController<TDService> service = startedService();
        Client.postIncomingMessage(BOB, "big sale");
        Client.postIncomingMessage(BOB, "hello");
        waitUntil(() -> !landed(FAMILY, "big sale").isEmpty(), 4000);
        waitUntil(() -> false, 1500);
        assertEquals(1, landed(FAMILY, "big sale").size());
        assertTrue(landed(FAMILY, "hello").isEmpty());
        service.destroy();
        main.getViewModel().getInWorking().set(false);

        // ignore mode: texts with a word are dropped
        views(main.getWindow().getDecorView(), Switch.class).get(0).performClick();
        assertTrue(Hawk.get("is_ignore_filter_words", false));
        App.instance.startService(new android.content.Intent(App.instance, TDService.class));
        service = startedService();
        Client.postIncomingMessage(BOB, "promo inside");
        Client.postIncomingMessage(BOB, "plain");
        waitUntil(() -> !landed(FAMILY, "plain").isEmpty(), 4000);
        waitUntil(() -> false, 1500);
        assertTrue(landed(FAMILY, "promo inside").isEmpty());
        service.destroy();

        // the saved words come back as chips on the next start
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> chips(again).size() == 2, 3000);
        assertEquals(List.of("sale", "promo"), chips(again));

        // a tap on a chip removes its word, and clear removes them all
        views(main.getWindow().getDecorView(), Chip.class).get(0).performClick();
        assertEquals(List.of("promo"), Hawk.get("filterWords"));
        assertEquals(List.of("promo"), chips(main));
        button(R.string.clear_all).performClick();
        waitUntil(() -> false, 100);
        assertFalse(Hawk.contains("filterWords"));
        assertTrue(chips(main).isEmpty());
    }

    @Test
    public void theFilterPageViewIsRebuiltWithOneChipAWord() {
        signedIn();
        addWord("sale");
        addWord("promo");
        FragmentManager fragments = main.getSupportFragmentManager();
        AdditionalSettingsFragment page = null;
        for (Fragment f : fragments.getFragments()) {
            if (f instanceof AdditionalSettingsFragment) {
                page = (AdditionalSettingsFragment) f;
            }
        }
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        waitUntil(() -> false, 200);
        assertEquals(List.of("sale", "promo"), chips(main));
        addWord("deal");
        assertEquals(List.of("sale", "promo", "deal"), chips(main));

        // a word added once the page is gone is only stored
        fragments.beginTransaction().remove(page).commitNow();
        page.getViewModelSettings().addFilterWord("late");
        waitUntil(() -> false, 200);
        assertEquals(List.of("sale", "promo", "deal", "late"), Hawk.get("filterWords"));
    }

    @Test
    public void autoRunStartsForwardingOnceSignedIn() {
        signedIn();
        main.findViewById(R.id.cbAutoRun).performClick();
        tapChat(0, "Bob Stone");
        tapChat(1, "Family");
        pressFab();
        startedService().destroy();
        assertTrue(Hawk.get("auto_run", false));

        // the next start of the signed-in app runs forwarding by itself, and the screen shows it
        App.instance.getTdHelper().invalidateAuthorizationState();
        waitUntil(() -> false, 300);
        assertFalse(main.getViewModel().getInWorking().get());
        ServiceController<TDService> service = startedService();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(main.getViewModel().getInWorking().get());
        service.destroy();
    }

    @Test
    public void theWidgetShowsWhetherForwardingRunsAndTodaysCount() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(App.instance);
        int id = shadowOf(widgets).createWidget(ForwarderWidgetProvider.class, R.layout.widget_forwarder);
        signedIn();
        tapChat(0, "Bob Stone");
        tapChat(1, "Family");
        pressFab();
        ServiceController<TDService> service = startedService();
        Client.postIncomingMessage(BOB, "hi");
        waitUntil(() -> !landed(FAMILY, "hi").isEmpty(), 4000);
        waitUntil(() -> false, 300);
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals(main.getString(R.string.repeater_is_working), widget.<TextView>findViewById(R.id.tvWidgetStatus).getText().toString());
        assertEquals(main.getString(R.string.today) + " 1", widget.<TextView>findViewById(R.id.tvWidgetToday).getText().toString());
        service.destroy();
        widget = shadowOf(widgets).getViewFor(id);
        assertEquals(main.getString(R.string.repeater_has_stopped), widget.<TextView>findViewById(R.id.tvWidgetStatus).getText().toString());
    }
}
