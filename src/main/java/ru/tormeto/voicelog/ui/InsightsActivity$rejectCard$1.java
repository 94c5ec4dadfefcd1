package ru.tormeto.voicelog.ui;

// SKELETON: replaced by the full implementation (issue 9).
public final class InsightsActivity$rejectCard$1 {
    static void handleRejectSuccess(InsightsActivity activity) {}
    static void handleRejectFailure(InsightsActivity activity) {}
}
