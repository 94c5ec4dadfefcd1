/*
 * Click listener shared by several InsightsActivity views. Each view gets its own kind, and
 * onClick passes the activity and the clicked view to the matching static InsightsActivity
 * handler. Kinds 0 to 4 each have their own case, and every other value reaches the settings
 * handler.
 */
package ru.tormeto.voicelog.ui;

import android.view.View;

public final class InsightsClickListener implements View.OnClickListener {
    public final InsightsActivity activity;
    // Selects which handler runs.
    public final int kind;

    public InsightsClickListener(InsightsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                InsightsActivity.closeScreen(this.activity, view);
                return;
            case 1:
                InsightsActivity.goPrevMonth(this.activity, view);
                return;
            case 2:
                InsightsActivity.goNextMonth(this.activity, view);
                return;
            case 3:
                InsightsActivity.analyzeSelectedDay(this.activity, view);
                return;
            case 4:
                InsightsActivity.openDigestDialog(this.activity, view);
                return;
            // Catches kind 5 and also any unexpected value, including negatives, so a mistyped
            // kind opens settings and does not fail.
            default:
                InsightsActivity.openSettings(this.activity, view);
                return;
        }
    }
}
