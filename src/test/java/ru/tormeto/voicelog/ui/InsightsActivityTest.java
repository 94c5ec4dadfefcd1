/*
 * Drives the insights screen against a mock server whose dispatcher answers by the last path
 * segment and logs every request line, so each test can check both what was sent and in what
 * order. Defaults give an empty calendar and an empty day, and a test replaces them with on()
 * before or between clicks. start() blocks until the first day request for today arrives. The
 * helpers find views by exact text or read a calendar cell's text and fill colour. sent() checks
 * request order by comparing positions in the log.
 */
package ru.tormeto.voicelog.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.*;
import java.util.concurrent.*;

import okhttp3.mockwebserver.*;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.tormeto.voicelog.R;
import ru.tormeto.voicelog.util.PrefsHelper;

public class InsightsActivityTest extends AppTest {
    /**
     * Prefix of each GET line as logged; tests append the segment and query string they expect.
     */
    static final String API = "GET /api/voicelog/insights/";
    /**
     * One-card day reply; the card id 7 is the id that later appears in the reject path.
     */
    static final String CARD = "{\"cards\":[{\"id\":7,\"type\":\"meeting\",\"title\":\"Созвон\",\"text\":\"Обсудили план\"}]}";
    /** Replies by the last path segment. */
    final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    /** "METHOD path?query" of each request, in arrival order. */
    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * ISO form, yyyy-MM-dd, which is what the day and analyze query strings are compared against.
     */
    final String today = LocalDate.now().toString();
    InsightsActivity a;

    @Before
    public void dispatch() {
        // Registered before the dispatcher so the activity's first loads get answers; a later on()
        // with the same key overwrites these.
        on("calendar", 200, "[]");
        on("day", 200, "{\"cards\":[]}");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                log.add(r.getMethod() + " " + r.getPath());
                // encodedPath excludes the query, so "day?date=…" keys to "day" and
                // "/cards/7/reject" keys to "reject".
                String p = r.getRequestUrl().encodedPath();
                // A segment with no registered reply, such as analyze before a test sets it, gets
                // a 404.
                return replies.getOrDefault(p.substring(p.lastIndexOf('/') + 1), new MockResponse().setResponseCode(404));
            }
        });
    }

    void on(String key, int code, String body) {
        // The map is concurrent because the dispatcher thread reads it while the test thread
        // writes; a new reply affects only requests that arrive after it.
        replies.put(key, new MockResponse().setResponseCode(code).setBody(body));
    }

    void start() throws Exception {
        // setup() runs the activity through resume, which fires the day request; waiting for it
        // means the initial load has happened before any click.
        a = Robolectric.buildActivity(InsightsActivity.class).setup().get();
        sent(API + "day?date=" + today, null);
    }

    /** Waits until req is sent after the first `after` (any time if null). */
    void sent(String req, String after) throws Exception {
        // Compares the last occurrence of req with the first occurrence of after. For a log of
        // [day, POST, day] with after = POST, indexOf gives 1 and lastIndexOf(day) gives 2, so the
        // check passes; the initial day at 0 alone would not.
        await(() -> log.lastIndexOf(req) > (after == null ? -1 : log.indexOf(after)));
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose text matches
     * exactly, or null if none matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    TextView cell(int position) {
        RecyclerView grid = a.findViewById(R.id.calendarGrid);
        // findViewByPosition gives null for a position that is not laid out, so the grid must have
        // bound that cell.
        return (TextView) grid.getLayoutManager().findViewByPosition(position);
    }

    int fill(int position) {
        // Assumes the cell background is a ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) cell(position).getBackground()).getColor();
    }

    static int color(int res) {
        return app().getColor(res);
    }

    @Test
    public void gridOfPreviousMonthMarksServerDays() throws Exception {
        YearMonth m = YearMonth.now().minusMonths(1);
        on("calendar", 200, "[{\"date\":\"" + m.atDay(3) + "\",\"transcriptCount\":2,\"hasCards\":false},"
                + "{\"date\":\"" + m.atDay(10) + "\",\"transcriptCount\":1,\"hasCards\":true}]");
        start();
        a.findViewById(R.id.btnPrevMonth).performClick();
        sent(API + "calendar?month=" + m, null);
        // getValue runs from 1 for Monday to 7 for Sunday, so b is 0 to 6. For a month starting on
        // a Wednesday, b = 2 and day d sits at position b + d − 1.
        int b = m.atDay(1).getDayOfWeek().getValue() - 1;  // blanks before a Monday-first week
        // b + 9 is day 10, the day with cards; waiting for its accent text colour means the
        // calendar reply has been applied before the assertions run.
        await(() -> cell(b + 9).getCurrentTextColor() == color(R.color.accent));
        // Standalone Russian month name with its first letter upper-cased, then the year.
        String name = m.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, new Locale("ru"));
        assertEquals(name.substring(0, 1).toUpperCase() + name.substring(1) + " " + m.getYear(),
                ((TextView) a.findViewById(R.id.tvMonthTitle)).getText().toString());
        // Leading blanks plus one item per day, with no trailing padding.
        assertEquals(b + m.lengthOfMonth(), ((RecyclerView) a.findViewById(R.id.calendarGrid)).getAdapter().getItemCount());
        assertEquals("1", cell(b).getText().toString());
        // b + 2 is day 3, which has transcripts but no cards: surface fill and white text. Day 10
        // also gets the surface fill, while day 4 at b + 3, absent from the reply, does not.
        assertEquals(color(R.color.surface), fill(b + 2));
        assertEquals(color(R.color.white), cell(b + 2).getCurrentTextColor());
        assertEquals(color(R.color.surface), fill(b + 9));
        assertNotEquals(color(R.color.surface), fill(b + 3));
    }

    @Test
    public void prevAndNextRequestTheirMonths() throws Exception {
        start();
        a.findViewById(R.id.btnNextMonth).performClick();
        sent(API + "calendar?month=" + YearMonth.now().plusMonths(1), null);
        a.findViewById(R.id.btnPrevMonth).performClick();
        // Two steps back from next month land on the previous month.
        a.findViewById(R.id.btnPrevMonth).performClick();
        sent(API + "calendar?month=" + YearMonth.now().minusMonths(1), null);
    }

    @Test
    public void choosingADayShowsItsCards() throws Exception {
        start();
        on("day", 200, CARD);
        LocalDate first = YearMonth.now().atDay(1);
        // Day 1 sits right after the blanks, at position b.
        cell(first.getDayOfWeek().getValue() - 1).performClick();
        sent(API + "day?date=" + first, null);
        View box = a.findViewById(R.id.summaryContainer);
        await(() -> find(box, "Созвон") != null);
        // The card type is shown upper-cased.
        assertNotNull(find(box, "MEETING"));
        assertNotNull(find(box, "Обсудили план"));
        assertNotNull(find(box, "Отклонить"));
    }

    @Test
    public void analyzePostsThenReloadsDayAndCalendar() throws Exception {
        start();
        on("analyze", 200, CARD);
        on("day", 200, CARD);
        a.findViewById(R.id.btnAnalyze).performClick();
        String post = "POST /api/voicelog/insights/analyze?date=" + today;
        sent(post, null);
        // Passing post as after ensures this is the reload that follows the POST, not the initial
        // load.
        sent(API + "day?date=" + today, post);
        sent(API + "calendar?month=" + YearMonth.now(), post);
        await(() -> find(a.findViewById(R.id.summaryContainer), "Созвон") != null);
    }

    @Test
    public void rejectRemovesTheCardAndAFailedRejectKeepsIt() throws Exception {
        on("day", 200, CARD);
        // Set before start so that the first reject fails with 500.
        on("reject", 500, "");
        start();
        ViewGroup box = a.findViewById(R.id.summaryContainer);
        await(() -> box.getChildCount() == 1);
        find(box, "Отклонить").performClick();
        await(() -> "Не удалось отклонить карточку".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the card is still shown.
        assertEquals(1, box.getChildCount());

        on("reject", 200, "{\"ok\":true}");
        // After a successful reject the reload returns no cards, so the list empties and the empty
        // label appears.
        on("day", 200, "{\"cards\":[]}");
        find(box, "Отклонить").performClick();
        String post = "POST /api/voicelog/insights/cards/7/reject";
        sent(post, null);
        sent(API + "day?date=" + today, post);
        await(() -> box.getChildCount() == 0 && a.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void digestMonthTabGeneratesMonthDigest() throws Exception {
        on("digest", 200, "{\"period\":\"month\",\"text\":\"Итоги месяца\"}");
        start();
        a.findViewById(R.id.btnDigest).performClick();
        // The digest controls live in the latest dialog's window, not in the activity's view tree.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(dialog, "Месяц").performClick();
        assertTrue(find(dialog, "Месяц").isSelected());
        find(dialog, "Сформировать").performClick();
        sent(API + "digest?period=month", null);
        await(() -> find(dialog, "Итоги месяца") != null);
    }

    @Test
    public void unauthorizedSignsOutToLogin() throws Exception {
        on("day", 401, "");
        start();
        // A 401 on the first load finishes the activity, clears the token and queues
        // LoginActivity.
        await(a::isFinishing);
        assertNull(PrefsHelper.INSTANCE.getAuthToken(app()));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
