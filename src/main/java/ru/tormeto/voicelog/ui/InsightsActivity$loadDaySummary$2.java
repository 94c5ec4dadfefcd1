package ru.tormeto.voicelog.ui;

// SKELETON: replaced by the full implementation (issue 9).
public final class InsightsActivity$loadDaySummary$2 {
    static void showDaySummaryError(InsightsActivity activity) {}
}
