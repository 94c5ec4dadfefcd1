/*
 * Runnable that holds an InsightsActivity and a kind, and on run calls one of five static
 * callbacks that take only the activity. Kinds 0 to 3 map one to one, and any other value goes to
 * the reject-failure callback.
 */
package ru.tormeto.voicelog.ui;

public final class InsightsTask implements Runnable {
    public final InsightsActivity activity;
    // Selects which handler runs.
    public final int kind;

    public InsightsTask(InsightsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                InsightsActivity$analyzeDay$1.showAnalyzeError(this.activity);
                return;
            case 1:
                InsightsActivity$loadCalendarData$1.refreshCalendar(this.activity);
                return;
            case 2:
                InsightsActivity$loadDaySummary$2.showDaySummaryError(this.activity);
                return;
            // Kinds 3 and 4 form a pair: the success and failure outcomes of rejecting a card.
            case 3:
                InsightsActivity$rejectCard$1.handleRejectSuccess(this.activity);
                return;
            // Reached by kind 4 and by any other value not matched above.
            default:
                InsightsActivity$rejectCard$1.handleRejectFailure(this.activity);
                return;
        }
    }
}
