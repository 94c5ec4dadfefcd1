package ru.tormeto.voicelog.ui;

import android.view.View;

/** Обработчик нажатий для HistoryActivity: action выбирает вызываемое действие. */
public final class HistoryClickListener implements View.OnClickListener {

    public final int action;
    public final HistoryActivity activity;

    public HistoryClickListener(HistoryActivity historyActivity, int n) {
        this.action = n;
        this.activity = historyActivity;
    }

    @Override
    public final void onClick(View v) {
        // Action codes 0–2 select a specific handler; any other value falls through to
        // onOtherActionClick.
        switch (this.action) {
            case 0:
                HistoryActivity.onFirstActionClick(this.activity, v);
                return;
            case 1:
                HistoryActivity.onSecondActionClick(this.activity, v);
                return;
            case 2:
                HistoryActivity.onThirdActionClick(this.activity, v);
                return;
            default:
                HistoryActivity.onOtherActionClick(this.activity, v);
                return;
        }
    }
}
