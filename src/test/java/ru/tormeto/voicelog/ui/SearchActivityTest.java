/*
 * Tests the search screen: a typed or spoken query is posted as JSON with the bearer token, and
 * the reply fills a result card with the answer, the searched period, the record count and the
 * cost. Other tests check the Russian plural for days, the error card text for server, reply and
 * network failures, that a blank query sends nothing, and sign-out on a 401.
 */
package ru.tormeto.voicelog.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import ru.tormeto.voicelog.R;
import ru.tormeto.voicelog.util.PrefsHelper;

public class SearchActivityTest extends AppTest {

    private SearchActivity open() {
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private static String text(SearchActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void search(SearchActivity a, String query) {
        ((TextView) a.findViewById(R.id.etSearchQuery)).setText(query);
        a.findViewById(R.id.btnSearch).performClick();
    }

    private static boolean shown(SearchActivity a, int id) {
        // 0 is View.VISIBLE.
        return a.findViewById(id).getVisibility() == 0;
    }

    @Test
    public void typedQueryRendersTheAnswer() throws Exception {
        reply(200, "{\"answer\":\"Встреча в пятницу\",\"transcriptCount\":2,\"costKopeks\":150,"
                + "\"searchPeriodFrom\":\"2026-12-01T10:00:00\",\"searchPeriodTo\":\"2026-12-14\",\"candidateDays\":2}");
        SearchActivity a = open();
        // The surrounding spaces are trimmed before sending, as the asserted body shows.
        search(a, "  встреча  ");
        RecordedRequest r = request();
        assertEquals("/api/voicelog/search", r.getPath());
        assertEquals("Bearer t0", r.getHeader("Authorization"));
        assertEquals("{\"query\":\"встреча\"}", r.getBody().readUtf8());
        await(() -> shown(a, R.id.cardResult));
        assertEquals("Встреча в пятницу", text(a, R.id.tvAnswer));
        // Dates are shown as dd.MM; the time part of the from value is dropped, and candidateDays
        // 2 gives "2 дня".
        assertEquals("🔍 01.12 – 14.12 · 2 дня", text(a, R.id.tvMetaDate));
        assertEquals("📄 2 записей", text(a, R.id.tvMetaCount));
        // costKopeks 150 is 1.50 roubles; building the expectation with String.format makes the
        // decimal separator follow the default locale.
        assertEquals(String.format("💰 %.2f ₽", 1.5), text(a, R.id.tvMetaCost));
    }

    @Test
    public void traceLineNamesTheDays() throws Exception {
        SearchActivity a = open();
        // Russian plural forms: 1 and 21 take "день", 3 takes "дня", 5 and 11 take "дней", and 11
        // covers the teens exception.
        String[] expected = {"1 день", "3 дня", "5 дней", "11 дней", "21 день"};
        for (String days : expected) {
            // The number comes from the expected label; with no searchPeriodTo, only the start
            // date is shown.
            reply(200, "{\"answer\":\"a\",\"searchPeriodFrom\":\"2026-12-01\",\"candidateDays\":" + days.split(" ")[0] + "}");
            search(a, days);
            await(() -> ("🔍 01.12 · " + days).equals(text(a, R.id.tvMetaDate)));
        }
    }

    @Test
    public void blankQuerySendsNothing() throws Exception {
        SearchActivity a = open();
        search(a, "   ");
        // Running the queued main-looper work first means a request, if one were made, would
        // already have been counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void errorsShowTheErrorCard() throws Exception {
        SearchActivity a = open();
        String[][] cases = {
                {"500", "", "⚠️ Ошибка сервера (500)"},
                {"200", "{\"error\":\"Пустой запрос\"}", "⚠️ Пустой запрос"},
                {"200", "not json", "⚠️ Ошибка разбора ответа"},
        };
        for (String[] c : cases) {
            reply(Integer.parseInt(c[0]), c[1]);
            search(a, "x");
            // The same error card is reused across cases, so each case waits for its own text.
            await(() -> c[2].equals(text(a, R.id.tvError)) && shown(a, R.id.cardError));
        }
        // With the server down, the next request fails at the network level.
        server.shutdown();
        search(a, "y");
        await(() -> "⚠️ Ошибка сети. Попробуйте позже.".equals(text(a, R.id.tvError)));
    }

    @Test
    public void unauthorizedGoesToSignIn() throws Exception {
        reply(401, "");
        SearchActivity a = open();
        search(a, "x");
        await(() -> a.isFinishing());
        assertFalse(PrefsHelper.INSTANCE.isLoggedIn(app()));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finalVoiceResultSearches() throws Exception {
        // A fake recognition service is registered so that speech recognition is available on this
        // device.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        reply(200, "{\"answer\":\"ok\"}");
        SearchActivity a = open();
        a.findViewById(R.id.btnVoice).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("планы на неделю")));
        // Final results fill the query field with the first hypothesis and start the search.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("планы на неделю", text(a, R.id.etSearchQuery));
        assertEquals("{\"query\":\"планы на неделю\"}", request().getBody().readUtf8());
    }
}
