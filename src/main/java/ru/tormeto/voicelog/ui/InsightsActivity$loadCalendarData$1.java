package ru.tormeto.voicelog.ui;

// SKELETON: replaced by the full implementation (issue 9).
public final class InsightsActivity$loadCalendarData$1 {
    static void refreshCalendar(InsightsActivity activity) {}
}
