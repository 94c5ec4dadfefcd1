/*
 * Click listener for SearchActivity controls. Kind 0 closes the screen and kind 1 runs a search.
 * Kind 2 and any other value toggle voice input.
 */
package ru.tormeto.voicelog.ui;

import android.view.View;

public final class SearchClickListener implements View.OnClickListener {
    public final SearchActivity activity;
    // Selects which handler runs.
    public final int kind;

    public SearchClickListener(SearchActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                SearchActivity.invokeCloseScreen(this.activity, view);
                return;
            case 1:
                SearchActivity.invokePerformSearch(this.activity, view);
                return;
            default:
                SearchActivity.invokeToggleVoiceInput(this.activity, view);
                return;
        }
    }
}
