/*
 * Tests the settings screen against a dispatcher keyed by "METHOD path" that logs each request
 * with its body and falls back to 200 "{}" for anything unlisted. On open the screen loads models,
 * the chosen model, the dictionary and cost stats. Tests then check preference entries and
 * summaries, writes back on change, the stats detail dialog, tolerance of non-JSON replies, the
 * event-type and insight dialogs, the silence-threshold switch and logout. replies is edited
 * before open() or between dialog openings to shape each scenario.
 */
package ru.tormeto.voicelog.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.tormeto.voicelog.R;
import ru.tormeto.voicelog.util.PrefsHelper;

public class SettingsActivityTest extends AppTest {
    /** Replies by "METHOD path"; anything else answers 200 "{}". */
    private final Map<String, MockResponse> replies = new HashMap<>();
    /**
     * Appended on the dispatcher thread and read on the test thread, so both sides lock on it.
     * Each entry is "METHOD path body".
     */
    private final List<String> sent = new ArrayList<>();
    private SettingsActivity activity;

    @Before
    public void serve() {
        replies.put("GET /api/voicelog/models", ok("[{\"id\":\"m1\",\"name\":\"Быстрая\",\"description\":\"дёшево\"},{\"id\":\"m2\",\"name\":\"Точная\"}]"));
        replies.put("GET /api/voicelog/settings/llm-model", ok("{\"model\":\"m2\"}"));
        replies.put("GET /api/voicelog/settings/dictionary", ok("{\"dictionary\":\"термины, имена\"}"));
        replies.put("GET /api/voicelog/stats", ok("{\"todayTotalCostRub\":1.5,\"todaySttCostRub\":1,\"todaySummaryCostRub\":0.25,\"todaySearchCostRub\":0.25,\"dailyAvgRub\":3}"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String key = r.getMethod() + " " + r.getPath();
                synchronized (sent) {
                    // A request with no body reads as an empty string, which is why GET
                    // expectations end in a space.
                    sent.add(key + " " + r.getBody().readUtf8());
                }
                MockResponse reply = replies.get(key);
                return reply != null ? reply : ok("{}");
            }
        });
    }

    /**
     * MockResponse defaults to status 200.
     */
    private static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }

    private boolean wasSent(String request) {
        synchronized (sent) {
            return sent.contains(request);
        }
    }

    private SettingsActivity.SettingsFragment open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    private static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        // Collects every match rather than the first; an empty text also matches empty EditTexts,
        // which the entities test uses to find the input.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    private static View dialogView() throws InterruptedException {
        // The dialog can open after an async load, so the helper waits for it.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    @Test
    public void openingLoadsServerValues() throws Exception {
        SettingsActivity.SettingsFragment f = open();
        ListPreference llm = f.findPreference("llm_model");
        await(() -> llm.getEntries().length == 2 && "m2".equals(llm.getValue()));
        // An entry shows the name with its description in parentheses when one is given; m2 has
        // none.
        assertArrayEquals(new CharSequence[] {"Быстрая (дёшево)", "Точная"}, llm.getEntries());
        // The search model list is filled from the same two models.
        assertEquals(2, ((ListPreference) f.findPreference("search_model")).getEntryValues().length);
        Preference today = f.findPreference("stat_today");
        await(() -> today.getTitle().toString().startsWith("Сегодня · "));
        // todayTotalCostRub 1.5 is shown as "1.50".
        assertEquals(String.format("Сегодня · %.2f ₽", 1.5), today.getTitle().toString());
        EditTextPreference dictionary = f.findPreference("whisper_dictionary");
        await(() -> "термины, имена".equals(dictionary.getText()));
        assertEquals("Синхронизировано с сервером: термины, имена", dictionary.getSummary().toString());

        // The listeners are called directly, as a user's choice would, without going through the
        // list dialog.
        llm.getOnPreferenceChangeListener().onPreferenceChange(llm, "m1");
        dictionary.getOnPreferenceChangeListener().onPreferenceChange(dictionary, "Новый словарь");
        // The model is sent as a POST query parameter with an empty body, and the dictionary as
        // PUT JSON.
        await(() -> wasSent("POST /api/voicelog/settings/llm-model?model=m1 ")
                && wasSent("PUT /api/voicelog/settings/dictionary {\"dictionary\":\"Новый словарь\"}"));

        f.findPreference("stat_detail").performClick();
        // The detail dialog shows dailyAvgRub 3 formatted as "3.00" exactly once.
        assertTrue(texts(dialogView(), String.format("%.2f ₽", 3.0)).size() == 1);
    }

    @Test
    public void statsDetailWaitsForStats() throws Exception {
        // A failed stats load leaves the detail with no data.
        replies.put("GET /api/voicelog/stats", new MockResponse().setResponseCode(500));
        SettingsActivity.SettingsFragment f = open();
        await(() -> wasSent("GET /api/voicelog/stats "));
        f.findPreference("stat_detail").performClick();
        // With no stats yet, a toast appears instead of a dialog.
        assertEquals("Статистика ещё загружается...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repliesThatAreNotJsonCrashNothing() throws Exception {
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler catches exceptions thrown on any thread, including the background
        // reply handlers.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            replies.put("GET /api/voicelog/models", ok("[{\"id\":\"m1\"}]"));
            for (String path : new String[] {"stats", "settings/dictionary", "settings/llm-model"}) {
                replies.put("GET /api/voicelog/" + path, ok("<html>503</html>"));
            }
            SettingsActivity.SettingsFragment f = open();
            await(() -> wasSent("GET /api/voicelog/models ") && wasSent("GET /api/voicelog/stats ")
                    && wasSent("GET /api/voicelog/settings/dictionary ") && wasSent("GET /api/voicelog/settings/llm-model "));
            // The pause gives the reply handlers time to finish before crashes are inspected.
            Thread.sleep(300);
            await(() -> true);
            assertEquals("[]", crashes.toString());
            assertEquals(0, ((ListPreference) f.findPreference("llm_model")).getEntries().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void eventTypesDialogEditsAndSaves() throws Exception {
        SettingsActivity.SettingsFragment f = open();
        // Even when the entities load fails, the dialog lists seven entries, each with a delete
        // button.
        replies.put("GET /api/voicelog/settings/entities", new MockResponse().setResponseCode(500));
        f.findPreference("manage_entities").performClick();
        assertEquals(7, texts(dialogView(), "Удалить").size());
        // Resetting makes dialogView() wait for the next dialog instead of returning the old one.
        ShadowDialog.reset();
        // An empty list from the server also gives the same seven entries.
        replies.put("GET /api/voicelog/settings/entities", ok("{\"entityTypes\":[]}"));
        f.findPreference("manage_entities").performClick();
        View dialog = dialogView();
        assertEquals(7, texts(dialog, "Удалить").size());
        EditText input = (EditText) texts(dialog, "").stream().filter(v -> v instanceof EditText).findFirst().get();
        View add = texts(dialog, "Добавить").get(0);
        // "поездка" is trimmed and added, the blank input is ignored, and "meeting" is already
        // listed, so the count goes from 7 to 8, not 9.
        for (String typed : new String[] {"  поездка  ", "   ", "meeting"}) {
            input.setText(typed);
            add.performClick();
        }
        assertEquals(1, texts(dialog, "поездка").size());
        assertEquals(8, texts(dialog, "Удалить").size());
        input.setText("");
        // The first delete button removes the "meeting" row.
        texts(dialog, "Удалить").get(0).performClick();
        assertEquals(0, texts(dialog, "meeting").size());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The saved list is the six remaining entries plus the added one, in order.
        await(() -> wasSent("PUT /api/voicelog/settings/entities {\"entityTypes\":[\"call\",\"plan\",\"purchase\",\"idea\",\"insight\",\"entity\",\"поездка\"]}"));
        // The summary counts the saved types: 7.
        await(() -> "Активных типов: 7".equals(String.valueOf(f.findPreference("manage_entities").getSummary())));
    }

    @Test
    public void insightsDialogListsAndDeletes() throws Exception {
        replies.put("GET /api/voicelog/settings/insights", ok("[{\"id\":7,\"type\":\"call\",\"insight\":\"Не считать звонком\"}]"));
        SettingsActivity.SettingsFragment f = open();
        f.findPreference("manage_insights").performClick();
        View dialog = dialogView();
        assertEquals(1, texts(dialog, "Не считать звонком").size());
        // Deleting removes the row at once and sends a DELETE by id.
        texts(dialog, "Удалить").get(0).performClick();
        assertEquals(0, texts(dialog, "Не считать звонком").size());
        await(() -> wasSent("DELETE /api/voicelog/settings/insights/7 "));

        // One entry lacks a type and the other lacks an id; with this reply the dialog shows no
        // delete buttons.
        replies.put("GET /api/voicelog/settings/insights", ok("[{\"id\":7,\"insight\":\"a\"},{\"insight\":\"без id\"}]"));
        ShadowDialog.reset();
        f.findPreference("manage_insights").performClick();
        assertEquals(0, texts(dialogView(), "Удалить").size());
    }

    @Test
    public void thresholdSwitchAndLogout() throws Exception {
        SettingsActivity.SettingsFragment f = open();
        Preference manual = f.findPreference("manual_silence_threshold_enabled");
        SeekBarPreference seekBar = f.findPreference("silence_threshold");
        // In auto mode the seek bar is hidden and the summary mentions calibration.
        assertFalse(seekBar.isVisible());
        assertTrue(manual.getSummary().toString().contains("откалибрует"));
        manual.performClick();
        assertTrue(seekBar.isVisible());
        assertTrue(manual.getSummary().toString().startsWith("Ручной режим"));
        // The calibrated value is stored before switching back, so the auto-mode summary ends with
        // it: 420.
        PrefsHelper.INSTANCE.setCalibratedSilenceThreshold(app(), 420);
        manual.performClick();
        assertFalse(seekBar.isVisible());
        assertTrue(manual.getSummary().toString().endsWith("порог: 420."));

        // Logout clears the token and finishes the activity.
        f.findPreference("logout").performClick();
        assertFalse(PrefsHelper.INSTANCE.isLoggedIn(app()));
        assertTrue(activity.isFinishing());
    }
}
