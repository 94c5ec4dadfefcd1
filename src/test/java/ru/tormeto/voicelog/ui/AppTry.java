/*
 * Runs the app end to end under Robolectric against a real server named by a system property, and
 * prints each screen's visible text instead of asserting. It replaces the base class's server
 * setting, signs out, and sets ShadowCredentialManager.idToken to a user name before clicking the
 * Google button. It then feeds a scripted audio source to the recorder, records and uploads, and
 * opens history, search, insights (analyze, reject, monthly digest) and settings in turn. Every
 * wait goes through settle, so a slow step prints a note and the run goes on.
 */
package ru.tormeto.voicelog.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import ru.tormeto.voicelog.R;
import ru.tormeto.voicelog.stubs.ShadowCredentialManager;
import ru.tormeto.voicelog.util.PrefsHelper;

/**
 * A try, not a test (the README's test command leaves it out): starts the app at its launcher
 * activity under Robolectric against a running server, signs in through the Google stand-in, and
 * goes through the screens, printing what each shows.
 *   mvn -B test -Dtest=AppTry -Dvoicelog.server=http://127.0.0.1:8080 [-Dvoicelog.user=NAME]
 */
public class AppTry extends AppTest {

    /**
     * Prints the screen name followed by every visible non-empty text under root, one per line.
     */
    private static void show(String screen, View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        System.out.println("== " + screen + " ==" + sb);
    }

    private static void collect(View v, StringBuilder sb) {
        // Hidden views are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons extend TextView, so their labels are printed as well.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /**
     * Unlike await, a timeout here only prints a note and does not fail the run.
     */
    private static void settle(BooleanSupplier until) throws InterruptedException {
        try {
            await(until);
        } catch (AssertionError e) {
            System.out.println("(still waiting after 5 s)");
        }
    }

    @Test
    public void run() throws Exception {
        // This overrides the MockWebServer address that the base class's setup stored.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("server_url", System.getProperty("voicelog.server", "http://127.0.0.1:8080")).commit();
        // Signing out first makes the login screen go through its real sign-in request.
        PrefsHelper.INSTANCE.logout(app());
        ShadowCredentialManager.idToken = System.getProperty("voicelog.user", "try-user");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show("Вход", login.findViewById(android.R.id.content));
        login.findViewById(R.id.btnGoogle).performClick();
        settle(() -> PrefsHelper.INSTANCE.isLoggedIn(app()));
        System.out.println("signed in: " + PrefsHelper.INSTANCE.isLoggedIn(app()));

        // It counts samples generated across all reads.
        AtomicInteger read = new AtomicInteger();
        // A quiet second (calibration), 1.5 s of a loud tone, then silence.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    int n = read.getAndIncrement();
                    // Samples 0–15999 are (n % 7) × 10, with an RMS of about 36, which calibrates
                    // to the minimum threshold of 200. Samples 16000–39999 are a ±3000 tone, which
                    // is kept, and after that comes silence, which is dropped. The kept 24000
                    // samples are expected to show as 1.5 s.
                    a[off + i] = (short) (n < 16000 ? (n % 7) * 10 : n < 40000 ? (n % 2 == 0 ? 3000 : -3000) : 0);
                }
                return size;
            }
        });
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.binding.btnRecord.performClick();
        // 48000 samples take the source past the end of the tone before the stop click.
        settle(() -> read.get() >= 48000);
        // The second click stops recording, which joins the thread and writes the WAV file.
        main.binding.btnRecord.performClick();
        main.binding.btnSaveLast.performClick();
        settle(() -> main.binding.tvStatus.getText().toString().startsWith("Сохранено"));
        show("Главный экран", main.binding.getRoot());
        ShadowAudioRecord.clearSource();

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        settle(() -> history.adapter.getItemCount() > 0);
        // Measuring and laying out at a fixed 1080×4000 size makes the list create item views for
        // show to print.
        history.binding.recyclerView.measure(0, 0);
        history.binding.recyclerView.layout(0, 0, 1080, 4000);
        show("История", history.binding.getRoot());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) search.findViewById(R.id.etSearchQuery)).setText(System.getProperty("voicelog.query", "запись"));
        search.findViewById(R.id.btnSearch).performClick();
        // The progress bar is hidden once the search request has finished.
        settle(() -> search.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        show("Поиск", search.findViewById(android.R.id.content));

        InsightsActivity insights = Robolectric.buildActivity(InsightsActivity.class).setup().get();
        insights.binding.btnAnalyze.performClick();
        settle(() -> insights.binding.summaryContainer.getChildCount() > 0);
        show("Инсайты после анализа", insights.binding.summaryContainer);
        // The fourth child of the first card is taken as its reject control, so this depends on
        // the card layout.
        View reject = ((ViewGroup) insights.binding.summaryContainer.getChildAt(0)).getChildAt(3);
        reject.performClick();
        // The count is taken right after the click, before the reply arrives.
        int before = insights.binding.summaryContainer.getChildCount();
        settle(() -> insights.rejecting == null);
        show("Инсайты после отклонения (было карточек: " + before + ")", insights.binding.summaryContainer);
        insights.binding.btnDigest.performClick();
        // The digest dialog's views are searched by their exact text.
        View digest = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(digest, "Месяц").performClick();
        find(digest, "Сформировать").performClick();
        // The wait ends when the progress text is gone, meaning the digest has arrived.
        settle(() -> find(digest, "Формируем дайджест…") == null);
        show("Дайджест", digest);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        // The wait is for a title containing ₽, which marks the loaded statistics.
        settle(() -> fragment.findPreference("stat_today").getTitle().toString().contains("₽"));
        System.out.println("== Настройки ==\n  " + fragment.findPreference("stat_today").getTitle()
                + "\n  " + fragment.findPreference("stat_today").getSummary());
        fragment.findPreference("manage_insights").performClick();
        settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Мои инсайты") != null);
        show("Мои инсайты", ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * A depth-first search for a TextView whose text is exactly the given string; it returns null
     * when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
