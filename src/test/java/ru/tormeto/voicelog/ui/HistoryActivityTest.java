/*
 * Tests the history screen against MockWebServer. The cases are the first request's path and auth
 * header, item formatting, paging on scroll with the overlap from a shifted offset dropped, the
 * call filter replacing the list, the empty view, a failed pull-to-refresh keeping the old items
 * and showing a toast, and a 401 signing the user out. page builds the JSON the screen reads:
 * items with id, createdAt, source, text and durationSec, plus a hasMore flag. Replies are queued
 * before each activity opens, because the screen sends its request as it starts.
 */
package ru.tormeto.voicelog.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.tormeto.voicelog.util.PrefsHelper;

public class HistoryActivityTest extends AppTest {

    /** A page of n items numbered from first; source call for odd numbers, mic for even. */
    private static String page(int first, int n, boolean more) {
        // For example, page(1, 2, false) gives item 1, a call at minute 01 with the text "запись
        // 1", then item 2 from the mic, and hasMore false.
        StringBuilder sb = new StringBuilder("{\"items\":[");
        for (int i = first; i < first + n; i++) {
            // The minute digit is i % 10, so timestamps stay well formed.
            sb.append(i > first ? "," : "").append("{\"id\":").append(i)
                    .append(",\"createdAt\":\"2024-05-01T10:0").append(i % 10)
                    .append(":00\",\"source\":\"").append(i % 2 == 1 ? "call" : "mic")
                    .append("\",\"text\":\"запись ").append(i).append("\",\"durationSec\":3}");
        }
        return sb.append("],\"hasMore\":").append(more).append('}').toString();
    }

    private HistoryActivity open() {
        return Robolectric.buildActivity(HistoryActivity.class).setup().get();
    }

    private static String itemText(HistoryActivity a, int position) {
        // findViewByPosition returns only views that are laid out, and each item view is itself a
        // TextView.
        View v = a.binding.recyclerView.getLayoutManager().findViewByPosition(position);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void firstPageIsShown() throws Exception {
        // The token checked below is the one stored by AppTest.
        reply(200, page(1, 2, false));
        HistoryActivity a = open();
        RecordedRequest r = request();
        assertEquals("/api/voicelog/history?page=0&size=20", r.getPath());
        assertEquals("Bearer t0", r.getHeader("Authorization"));
        await(() -> a.adapter.getItemCount() == 2);
        // The expected text is the reformatted timestamp, a call marker and label, and the
        // transcript text on a second line.
        assertEquals("01.05.2024 10:01 · 📞 Звонок\nзапись 1", itemText(a, 0));
        assertEquals(View.GONE, a.binding.progressBar.getVisibility());
        assertEquals(View.GONE, a.binding.tvEmpty.getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageWithoutRepeats() throws Exception {
        reply(200, page(1, 20, true));
        // The two pages overlap at item 20, so 20 + 4 − 1 = 23 items are expected.
        reply(200, page(20, 4, false)); // a new transcript shifted the offset: #20 comes again
        HistoryActivity a = open();
        assertEquals("/api/voicelog/history?page=0&size=20", request().getPath());
        await(() -> a.adapter.getItemCount() == 20);
        assertEquals(1, server.getRequestCount()); // the first page fills more than the screen
        // Scrolling to the last item makes the screen ask for page 1.
        a.binding.recyclerView.scrollToPosition(19);
        await(() -> server.getRequestCount() == 2);
        assertEquals("/api/voicelog/history?page=1&size=20", request().getPath());
        await(() -> a.adapter.getItemCount() == 23);
        // Index 20 holds item 21, which shows the repeated item 20 was not added twice.
        assertEquals("запись 21", a.adapter.items.get(20).optString("text"));
    }

    @Test
    public void callFilterReplacesTheList() throws Exception {
        reply(200, page(1, 2, false));
        reply(200, page(7, 1, false));
        HistoryActivity a = open();
        request();
        await(() -> a.adapter.getItemCount() == 2);
        // The filter sends a new page-0 request with source=call, and its single item replaces the
        // two items already shown.
        a.binding.filterCall.performClick();
        assertTrue(a.binding.filterCall.isSelected());
        assertFalse(a.binding.filterAll.isSelected());
        assertEquals("/api/voicelog/history?page=0&size=20&source=call", request().getPath());
        await(() -> a.adapter.getItemCount() == 1);
        assertEquals("запись 7", a.adapter.items.get(0).optString("text"));
    }

    @Test
    public void emptyPageShowsTvEmpty() throws Exception {
        // A page with no items and hasMore false shows the empty view.
        reply(200, page(1, 0, false));
        HistoryActivity a = open();
        await(() -> a.binding.tvEmpty.getVisibility() == View.VISIBLE);
        assertEquals(0, a.adapter.getItemCount());
    }

    @Test
    public void failedRefreshKeepsTheList() throws Exception {
        reply(200, page(1, 2, false));
        // The 500 reply answers the refresh, which comes after the first page.
        reply(500, "");
        HistoryActivity a = open();
        request();
        await(() -> a.adapter.getItemCount() == 2);
        SwipeRefreshLayout swipe = a.binding.swipeRefresh;
        swipe.setRefreshing(true); // as a pull does, before it calls the listener
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener"))
                .onRefresh();
        // A refresh requests page 0 again, without a source filter.
        assertEquals("/api/voicelog/history?page=0&size=20", request().getPath());
        await(() -> !swipe.isRefreshing());
        assertEquals("Ошибка сервера (500)", ShadowToast.getTextOfLatestToast());
        // The two items loaded earlier are kept after the failed refresh.
        assertEquals(2, a.adapter.getItemCount());
    }

    @Test
    public void unauthorizedSignsOut() throws Exception {
        // The first request is refused, so the screen should sign the user out and close.
        reply(401, "");
        HistoryActivity a = open();
        // The activity finishes, the token is cleared, and the next started activity is the login
        // screen.
        await(a::isFinishing);
        assertFalse(PrefsHelper.INSTANCE.isLoggedIn(app()));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
