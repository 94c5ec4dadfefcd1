package ru.tormeto.voicelog.ui;

// SKELETON: replaced by the full implementation (issue 8).
public final class HistoryActivity$loadPage$1 {
    static void applyPageResult(HistoryActivity activity) {}
}
