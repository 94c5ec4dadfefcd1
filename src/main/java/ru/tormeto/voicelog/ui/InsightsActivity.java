/*
 * Screen for a month calendar of transcript activity, the cards for a chosen day, day analysis,
 * card rejects and a period digest. Every request is built by call(), which opens sign-in and
 * returns null when there is no token. Each request is enqueued with its own callback class, which
 * returns to the main thread to update the views. State shared with those callbacks lives in
 * package fields: month and days for the grid, calendarData for replies keyed by month,
 * selectedDate and rejecting. onCreate draws the current month, then loads its marks and today's
 * cards.
 */
package ru.tormeto.voicelog.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.tormeto.voicelog.R;
import ru.tormeto.voicelog.databinding.ActivityInsightsBinding;
import ru.tormeto.voicelog.util.PrefsHelper;
import state.InsightsState;

/** Инсайты: календарь, карточки дня, анализ дня, отклонение карточек, дайджест. */
public final class InsightsActivity extends AppCompatActivity {

    /** Ячейка календаря; day 0 — пустая ячейка до 1-го числа. */
    public static final class CalendarDay {
        final int day;
        /**
         * Empty for blank cells, otherwise YYYY-MM-DD, compared with selectedDate to mark the
         * chosen cell.
         */
        final String date;
        /**
         * transcriptCount and hasCards start at 0 and false and are set only from calendar replies
         * by refreshCalendar.
         */
        int transcriptCount;
        boolean hasCards;

        CalendarDay(int day, String date) {
            this.day = day;
            this.date = date;
        }
    }

    // ── State ──

    ActivityInsightsBinding binding;
    private final OkHttpClient client = new OkHttpClient();
    // The 1st of the shown month.
    final Calendar month = Calendar.getInstance();
    /**
     * Kept as YYYY-MM-DD; it may lie outside the shown month, and then no cell is highlighted.
     */
    String selectedDate;
    /**
     * Rebuilt by refreshCalendar: blank cells first, then one per day of the month.
     */
    final ArrayList<CalendarDay> days = new ArrayList<>();
    // Calendar replies by "YYYY-MM", written from OkHttp threads.
    final Map<String, JSONArray> calendarData = new ConcurrentHashMap<>();
    // The card whose reject is in flight.
    View rejecting;
    /**
     * Kept so navigateToLogin can dismiss an open digest before leaving.
     */
    private Dialog digestDialog;

    // ── Lifecycle ──

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityInsightsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // InsightsClickListener kinds 0..5.
        View[] controls = {binding.btnBack, binding.btnPrevMonth, binding.btnNextMonth,
                binding.btnAnalyze, binding.btnDigest, binding.btnEntities};
        for (int k = 0; k < controls.length; k++) {
            // The listener gets the array index as its kind, so the order of controls fixes which
            // kind each one has.
            controls[k].setOnClickListener(new InsightsClickListener(this, k));
        }

        // pickDay is made from ValueFunctionImpl kind 0 and is invoked with the tapped
        // CalendarDay.
        Function1 pickDay = new ValueFunctionImpl(this, 0);
        // Seven columns, one per weekday, Monday first, as refreshCalendar lays out its blanks.
        binding.calendarGrid.setLayoutManager(new GridLayoutManager(this, 7));
        binding.calendarGrid.setNestedScrollingEnabled(false);
        binding.calendarGrid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return days.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView cell = text("", 15, R.color.white);
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(
                        new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));
                return new RecyclerView.ViewHolder(cell) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
                CalendarDay d = days.get(i);
                TextView cell = (TextView) h.itemView;
                boolean chosen = d.date.equals(selectedDate);
                cell.setText(d.day > 0 ? String.valueOf(d.day) : "");
                // Chosen: accent fill; transcripts: surface fill; cards: bold accent digits.
                cell.setBackgroundColor(chosen ? getColor(R.color.accent)
                        : d.transcriptCount > 0 ? getColor(R.color.surface) : Color.TRANSPARENT);
                cell.setTextColor(getColor(d.hasCards && !chosen ? R.color.accent : R.color.white));
                cell.setTypeface(null, d.hasCards ? Typeface.BOLD : Typeface.NORMAL);
                // Blank cells get no listener, so they cannot be chosen.
                cell.setOnClickListener(d.day > 0 ? v -> pickDay.invoke(d) : null);
            }
        });

        // month becomes the 1st of the current month, which refreshCalendar needs to count the
        // leading blanks.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Today as YYYY-MM-DD in Locale.US, so the digits are ASCII and match the grid's dates.
        selectedDate = String.format(Locale.US, "%1$tY-%1$tm-%1$td", Calendar.getInstance());
        // The empty grid is drawn before any reply so the month shows at once; marks come later.
        InsightsActivity$loadCalendarData$1.refreshCalendar(this);
        loadCalendarData();
        loadDaySummary();
    }

    static void closeScreen(InsightsActivity activity, View view) {
        activity.finish();
    }

    static void goPrevMonth(InsightsActivity activity, View view) {
        activity.changeMonth(-1);
    }

    static void goNextMonth(InsightsActivity activity, View view) {
        activity.changeMonth(1);
    }

    static void openSettings(InsightsActivity activity, View view) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    // ── Calendar ──

    String monthKey() {
        // For example May 2024 gives 2024-05; this key names calendar requests and calendarData
        // entries.
        return String.format(Locale.US, "%1$tY-%1$tm", month);
    }

    private void changeMonth(int delta) {
        // Calendar.add rolls the year, so January minus one is December of the year before, still
        // on day 1.
        month.add(Calendar.MONTH, delta);
        InsightsActivity$loadCalendarData$1.refreshCalendar(this);
        // The grid is first drawn from cached data, then marked again when this month's reply
        // lands.
        loadCalendarData();
    }

    void loadCalendarData() {
        String key = monthKey();
        // GET …/insights/calendar?month=2024-05; the key goes to the callback so the reply is
        // stored under it.
        Call call = call("calendar?month=" + key, false);
        if (call != null) call.enqueue(new InsightsActivity$loadCalendarData$1(this, key));
    }

    static Unit selectCalendarDay(InsightsActivity activity, CalendarDay day) {
        // The old day's cards are cleared at once, before the new request answers.
        activity.selectedDate = day.date;
        activity.binding.calendarGrid.getAdapter().notifyDataSetChanged();
        activity.binding.summaryContainer.removeAllViews();
        activity.loadDaySummary();
        return Unit.INSTANCE;
    }

    // ── Day cards ──

    void reload() {
        // Used after analysis and after a reject, both of which can change the day's cards and its
        // calendar marks.
        loadDaySummary();
        loadCalendarData();
    }

    void loadDaySummary() {
        // When call() returns null, sign-in is already opening and the screen is left as it is.
        Call call = call("day?date=" + selectedDate, false);
        if (call == null) return;
        binding.tvEmpty.setVisibility(View.GONE);
        binding.progressBar.setVisibility(View.VISIBLE);
        // The date is captured here so the callback can drop replies for a day no longer chosen.
        call.enqueue(new InsightsActivity$loadDaySummary$2(this, selectedDate));
    }

    void showCards(JSONArray cards) throws JSONException {
        binding.progressBar.setVisibility(View.GONE);
        // Old cards are removed first, so a repeated load never doubles them.
        binding.summaryContainer.removeAllViews();
        binding.tvEmpty.setText("Карточек нет. Нажмите «Анализировать день».");
        binding.tvEmpty.setVisibility(cards.length() == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = cards.getJSONObject(i);
            // getString throws on a card without an id; InsightsActivity$loadDaySummary$2 turns
            // that into the error view.
            String id = c.getString("id");
            LinearLayout card = column();
            card.setBackgroundColor(getColor(R.color.surface));
            card.setPadding(dp(16), dp(12), dp(16), dp(12));
            // The type label defaults to general and is upper-cased with Locale.ROOT, so it does
            // not depend on the device language.
            card.addView(text(c.optString("type", "general").toUpperCase(Locale.ROOT), 12, R.color.accent));
            card.addView(text(c.optString("title"), 16, R.color.white));
            card.addView(text(c.optString("text"), 14, R.color.text_secondary));
            TextView reject = text("Отклонить", 13, R.color.recording_active);
            reject.setPadding(0, dp(8), 0, 0);
            // The listener keeps this card's id and view; rejectCard stores the view as rejecting.
            reject.setOnClickListener(v -> rejectCard(id, card));
            card.addView(reject);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A 12 dp gap below each card.
            lp.bottomMargin = dp(12);
            binding.summaryContainer.addView(card, lp);
        }
    }

    static void analyzeSelectedDay(InsightsActivity activity, View view) {
        // POST to …/insights/analyze?date=YYYY-MM-DD with an empty body.
        Call call = activity.call("analyze?date=" + activity.selectedDate, true);
        if (call == null) return;
        // The button stays off until the callback re-enables it, so the same day is not sent twice
        // meanwhile.
        activity.binding.btnAnalyze.setEnabled(false);
        activity.binding.progressBar.setVisibility(View.VISIBLE);
        call.enqueue(new InsightsActivity$analyzeDay$1(activity));
    }

    // One card at a time; the server learns an insight from each reject.
    private void rejectCard(String id, View card) {
        if (rejecting != null) return;
        Call call = call("cards/" + id + "/reject", true);
        if (call == null) return;
        // Set only once the request exists, so a missing token never leaves rejecting stuck.
        rejecting = card;
        call.enqueue(new InsightsActivity$rejectCard$1(this));
    }

    // ── Digest ──

    static void openDigestDialog(InsightsActivity activity, View view) {
        // A new InsightsState per dialog, shared by its tab listeners and the generate button,
        // holds the chosen tab.
        InsightsState state = new InsightsState();
        List<String> periods = Arrays.asList("Неделя", "Месяц");
        ArrayList<TextView> tabs = new ArrayList<>();
        LinearLayout content = activity.column();
        int p = activity.dp(16);
        content.setPadding(p, p, p, p);
        LinearLayout row = new LinearLayout(activity);
        // Each tab gets equal weight, so the tabs split the row width evenly.
        for (int i = 0; i < periods.size(); i++) {
            TextView tab = activity.text(periods.get(i), 14, R.color.white);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, p / 2, 0, p / 2);
            tab.setOnClickListener(new DigestTabClickListener(state, periods, i, tabs, activity));
            row.addView(tab,
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tabs.add(tab);
        }
        // The week tab starts selected; the view is null since no click happened.
        selectDigestTab(state, periods, 0, tabs, activity, null);
        content.addView(row);
        MaterialButton generate = new MaterialButton(activity);
        generate.setText("Сформировать");
        content.addView(generate);
        LinearLayout result = activity.column();
        content.addView(result);
        // ButtonClickListener gets the button, the result column, the activity and the state.
        generate.setOnClickListener(new ButtonClickListener(generate, result, activity, state));
        // The scroll view keeps a long digest reachable inside the dialog.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        activity.digestDialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("Дайджест")
                .setView(scroll)
                .setPositiveButton("Закрыть", null)
                .show();
    }

    static void selectDigestTab(InsightsState state, List periods, int position, ArrayList tabs,
                                InsightsActivity activity, View view) {
        // Only the chosen index is highlighted; tabs and periods must have the same length and
        // order.
        state.selectedTab = position;
        for (int i = 0; i < periods.size(); i++) {
            TextView tab = (TextView) tabs.get(i);
            tab.setSelected(i == position);
            tab.setBackgroundColor(activity.getColor(i == position ? R.color.accent : R.color.surface));
            tab.setTextColor(activity.getColor(i == position ? R.color.white : R.color.text_secondary));
        }
    }

    static void generateDigest(MaterialButton button, LinearLayout container, InsightsActivity activity,
                               InsightsState state, View view) {
        // Tab 1 asks for month, any other index for week.
        Call call = activity.call("digest?period=" + (state.selectedTab == 1 ? "month" : "week"), false);
        if (call == null) return;
        // The button is re-enabled by show, which runs on success and on failure.
        button.setEnabled(false);
        container.removeAllViews();
        container.addView(activity.text("Формируем дайджест…", 14, R.color.text_secondary));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                activity.runOnUiThread(() -> show(null));
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                String text = null;
                try (Response r = response) {
                    // A non-2xx status, a missing text field and invalid JSON all leave text null,
                    // which shows the failure message.
                    if (r.isSuccessful()) text = new JSONObject(r.body().string()).optString("text", null);
                } catch (JSONException e) {
                    // Shown as a failure.
                }
                // The lambda needs an effectively final copy.
                String shown = text;
                activity.runOnUiThread(() -> {
                    // The status is read after the response is closed; only the code is needed
                    // here, not the body.
                    if (response.code() == 401) activity.navigateToLogin();
                    else show(shown);
                });
            }

            private void show(String text) {
                button.setEnabled(true);
                container.removeAllViews();
                container.addView(text != null ? activity.text(text, 14, R.color.white)
                        : activity.text("Не удалось сформировать дайджест", 14, R.color.recording_active));
            }
        });
    }

    // ── Views and requests ──

    int dp(int value) {
        // Truncates: 16 at density 1.5 gives 24, and 3 at density 1.5 gives 4.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    TextView text(String s, float size, int colorRes) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTextSize(size);
        v.setTextColor(getColor(colorRes));
        return v;
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Запрос к …/insights/path; null без токена (тогда открыт вход). */
    private Call call(String path, boolean post) {
        String token = PrefsHelper.INSTANCE.getAuthToken(this);
        // A finishing screen starts no request and opens no sign-in.
        if (isFinishing()) return null;
        // A null or blank token opens sign-in and returns null; every caller then does nothing.
        if (token == null || token.trim().isEmpty()) {
            navigateToLogin();
            return null;
        }
        Request request = new Request.Builder()
                .url(PrefsHelper.INSTANCE.getServerUrl(this) + "/api/voicelog/insights/" + path)
                .addHeader("Authorization", "Bearer " + token)
                .method(post ? "POST" : "GET", post ? RequestBody.Companion.create("", null) : null)
                .build();
        return client.newCall(request);
    }

    // ── Navigation ──

    void navigateToLogin() {
        // The check keeps several 401 replies from opening sign-in more than once.
        if (isFinishing()) return;
        // The dialog is closed before finish so it is not left attached to a finished activity.
        if (digestDialog != null) digestDialog.dismiss();
        PrefsHelper.INSTANCE.logout(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
