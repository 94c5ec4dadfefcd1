/*
 * Preference click listener that sends clicks to static SettingsFragment handlers chosen by kind
 * and returns that handler's boolean to the preference framework.
 */
package ru.tormeto.voicelog.ui;

import androidx.preference.Preference;


public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    // Selects which handler runs.
    public final int kind;
    /**
     * Held as Object, so every branch casts it to SettingsActivity.SettingsFragment, and any other
     * type throws ClassCastException at click time.
     */
    public final Object target;

    public PreferenceClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            // Only kinds 2, 3 and 5 have their own cases; there is no case for 0, 1 or 4.
            case 2:
                return SettingsActivity.SettingsFragment.onEntityManagePressed((SettingsActivity.SettingsFragment) this.target, preference);
            case 3:
                return SettingsActivity.SettingsFragment.onInsightsPressed((SettingsActivity.SettingsFragment) this.target, preference);
            case 5:
                return SettingsActivity.SettingsFragment.onStatsDetailPressed((SettingsActivity.SettingsFragment) this.target, preference);
            // Any kind not matched above, including 0, 1 and 4, runs the logout handler.
            default:
                return SettingsActivity.SettingsFragment.onLogoutPressed((SettingsActivity.SettingsFragment) this.target, preference);
        }
    }
}
