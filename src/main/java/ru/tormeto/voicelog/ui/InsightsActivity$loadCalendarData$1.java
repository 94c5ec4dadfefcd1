/*
 * Loads one month's calendar marks and draws the month grid. onResponse stores the parsed array in
 * calendarData under the month it asked for and posts InsightsTask kind 1 to the main thread.
 * refreshCalendar rebuilds the activity's days list for the month currently shown and marks it
 * from calendarData. Because replies are keyed by month, one that arrives after the user has moved
 * on only fills the map and marks that month when it is shown again.
 */
package ru.tormeto.voicelog.ui;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Календарь месяца: ответ хранится по месяцу, сетка рисуется в главном потоке. */
public final class InsightsActivity$loadCalendarData$1 implements Callback {

    private static final String[] MONTHS = ("Январь Февраль Март Апрель Май Июнь Июль Август"
            + " Сентябрь Октябрь Ноябрь Декабрь").split(" ");

    final InsightsActivity activity;
    final String month;

    public InsightsActivity$loadCalendarData$1(InsightsActivity activity, String month) {
        this.activity = activity;
        this.month = month;
    }

    /** Сетка месяца: пустые ячейки до понедельника, затем дни с отметками. */
    static void refreshCalendar(InsightsActivity activity) {
        Calendar m = activity.month;
        String key = activity.monthKey();
        activity.binding.tvMonthTitle.setText(MONTHS[m.get(Calendar.MONTH)] + " " + m.get(Calendar.YEAR));
        activity.days.clear();
        // DAY_OF_WEEK: Sunday = 1, so Monday gives 0 blanks and Sunday 6.
        int blanks = (m.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Wednesday is 4, giving (4 + 5) % 7 = 2 blank cells.
        for (int i = 0; i < blanks; i++) activity.days.add(new InsightsActivity.CalendarDay(0, ""));
        int count = m.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= count; d++) {
            // Dates are zero-padded, e.g. key 2024-05 and day 7 give 2024-05-07, matching
            // selectedDate's format.
            activity.days.add(new InsightsActivity.CalendarDay(d, key + (d < 10 ? "-0" : "-") + d));
        }
        JSONArray data = activity.calendarData.get(key);
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            String date = o != null ? o.optString("date") : "";
            // Only dates inside this key's month pass; 2024-05-07 yields 7 from substring(8),
            // anything else yields 0 and is skipped.
            int d = date.matches(key + "-\\d\\d") ? Integer.parseInt(date.substring(8)) : 0;
            if (d < 1 || d > count) continue;
            // Day d sits after the blanks at index blanks + d - 1; with 2 blanks the 7th is at
            // index 8.
            InsightsActivity.CalendarDay day = activity.days.get(blanks + d - 1);
            day.transcriptCount = o.optInt("transcriptCount");
            day.hasCards = o.optBoolean("hasCards");
        }
        // Rebinding every cell applies the new marks and the selection.
        activity.binding.calendarGrid.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The grid stays unmarked; the day cards report network errors.
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try (Response r = response) {
            if (r.code() == 401) {
                activity.runOnUiThread(activity::navigateToLogin);
            } else if (r.isSuccessful()) {
                // Stored under the requested month, not the one shown now.
                activity.calendarData.put(month, new JSONArray(r.body().string()));
                activity.runOnUiThread(new InsightsTask(activity, 1));
            }
        } catch (Exception e) {
            // A malformed reply leaves the grid unmarked.
        }
    }
}
