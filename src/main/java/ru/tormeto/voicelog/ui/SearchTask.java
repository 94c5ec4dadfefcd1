/*
 * Runnable for SearchActivity: kind 0 scrolls results to the top, and any other kind runs the
 * search failure callback.
 */
package ru.tormeto.voicelog.ui;

public final class SearchTask implements Runnable {
    public final SearchActivity activity;
    // Selects which handler runs.
    public final int kind;

    public SearchTask(SearchActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SearchActivity.scrollResultToTop(this.activity);
                // Uses break instead of return; nothing follows the switch, so both end the
                // method.
                break;
            default:
                SearchActivity$performSearch$1.invokeOnFailure(this.activity);
                break;
        }
    }
}
