/*
 * Runnable that routes run to one of two handlers chosen by kind: kind 0 needs a HistoryActivity
 * target, and any other kind needs a SettingsActivity.SettingsFragment target. A target of the
 * wrong type throws ClassCastException.
 */
package ru.tormeto.voicelog.ui;

public final class ActionRunnable implements Runnable {
    // Selects which handler runs.
    public final int kind;
    public final Object target;

    public ActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                HistoryActivity$loadPage$1.applyPageResult((HistoryActivity) this.target);
                return;
            default:
                ((SettingsActivity.SettingsFragment) this.target).buildEntityDialog();
                return;
        }
    }
}
