package ru.tormeto.voicelog.ui;

import android.view.View;

/** Обработчик нажатий для HistoryActivity: action выбирает вызываемое действие. */
public final class HistoryClickListener implements View.OnClickListener {

    public final int action;
    public final HistoryActivity activity;

    public HistoryClickListener(HistoryActivity historyActivity, int action) {
        this.action = action;
        this.activity = historyActivity;
    }

    @Override
    public final void onClick(View v) {
        // Action codes 0–2 select a specific handler; any other value falls through to
        // onFilterMicClick.
        switch (this.action) {
            case 0:
                HistoryActivity.onBackClick(this.activity, v);
                return;
            case 1:
                HistoryActivity.onFilterAllClick(this.activity, v);
                return;
            case 2:
                HistoryActivity.onFilterCallClick(this.activity, v);
                return;
            default:
                HistoryActivity.onFilterMicClick(this.activity, v);
                return;
        }
    }
}
