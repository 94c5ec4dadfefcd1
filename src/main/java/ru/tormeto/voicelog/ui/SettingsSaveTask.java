package ru.tormeto.voicelog.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnable that hands a list to SettingsFragment, either to build the insights dialog (kind 0) or
 * to refresh the entity count (any other kind).
 */
public final class SettingsSaveTask implements Runnable {
    public final SettingsActivity.SettingsFragment fragment;
    // Selects which handler runs.
    public final int kind;
    public final List list;

    public SettingsSaveTask(SettingsActivity.SettingsFragment settingsFragment, List list, int kind) {
        this.kind = kind;
        this.fragment = settingsFragment;
        this.list = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The dialog gets its own ArrayList copy, so later changes to the stored list do
                // not reach it; a null list throws NullPointerException here.
                this.fragment.buildInsightsDialog(new ArrayList(this.list));
                return;
            default:
                // Unlike kind 0, this passes the stored list itself without copying it.
                SettingsActivity.SettingsFragment.refreshEntityCount(this.fragment, this.list);
                return;
        }
    }
}
