package ru.tormeto.voicelog.ui;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Function1 that passes a loaded List to one of two SettingsFragment callbacks and returns what
 * that callback returns.
 */
public final class SettingsListFunction implements Function1 {
    // Selects which handler runs.
    public final int kind;
    public final SettingsActivity.SettingsFragment fragment;

    public SettingsListFunction(SettingsActivity.SettingsFragment settingsFragment, int kind) {
        this.kind = kind;
        this.fragment = settingsFragment;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        // Only kind 0 has a case; every other kind breaks out of the switch.
        switch (this.kind) {
            case 0:
                return SettingsActivity.SettingsFragment.onEntitiesLoaded(this.fragment, (List) value);
            default:
                break;
        }
        // Reached for any kind other than 0; value must be a List, or the cast throws
        // ClassCastException.
        return SettingsActivity.SettingsFragment.onInsightsLoaded(this.fragment, (List) value);
    }
}
