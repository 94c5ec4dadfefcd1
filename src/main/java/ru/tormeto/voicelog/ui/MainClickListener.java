/*
 * Click listener for MainActivity buttons. Kind picks one of six static MainActivity handlers, and
 * each one receives the activity and the clicked view. Kinds 0 to 4 each have their own case, and
 * the default handles search.
 */
package ru.tormeto.voicelog.ui;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {
    public final MainActivity activity;
    // Selects which handler runs.
    public final int kind;

    /**
     * Kind is not checked here; a value outside 0 to 4 gets the search handler.
     */
    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity.onRecordClick(this.activity, view);
                return;
            case 1:
                MainActivity.onSaveClick(this.activity, view);
                return;
            case 2:
                MainActivity.onSettingsClick(this.activity, view);
                return;
            case 3:
                MainActivity.onHistoryClick(this.activity, view);
                return;
            case 4:
                MainActivity.onInsightsClick(this.activity, view);
                return;
            // Reached by kind 5 and by any other value, so every out-of-range kind acts as a
            // search click.
            default:
                MainActivity.onSearchClick(this.activity, view);
                return;
        }
    }
}
