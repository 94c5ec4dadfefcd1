package ru.tormeto.voicelog.ui;

import java.util.List;

/**
 * Function that receives a loaded List. Kind 0 passes it to onEntitiesLoaded, and any other kind
 * leaves the switch and goes to onInsightsLoaded.
 */
public final class SettingsListFunction implements functions.ValueFunction {
    // Selects which handler runs.
    public final int kind;
    public final SettingsActivity.SettingsFragment fragment;

    public SettingsListFunction(SettingsActivity.SettingsFragment settingsFragment, int kind) {
        this.kind = kind;
        this.fragment = settingsFragment;
    }

    @Override // functions.ValueFunction
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                return SettingsActivity.SettingsFragment.onEntitiesLoaded(this.fragment, (List) value);
            default:
                break;
        }
        return SettingsActivity.SettingsFragment.onInsightsLoaded(this.fragment, (List) value);
    }
}
