package ru.tormeto.voicelog.ui;

// SKELETON: replaced by the full implementation (issue 9).
public final class InsightsActivity$analyzeDay$1 {
    static void showAnalyzeError(InsightsActivity activity) {}
}
