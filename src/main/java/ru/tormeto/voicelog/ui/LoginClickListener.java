package ru.tormeto.voicelog.ui;

import android.view.View;

/**
 * Click handler where kinds 0 to 2 need a LoginActivity target. Any other kind treats target as a
 * functions.ResultSupplier for the settings action tag.
 */
public final class LoginClickListener implements View.OnClickListener {
    // Selects which handler runs.
    public final int kind;
    public final Object target;

    public LoginClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LoginActivity.onTelegramButtonClick((LoginActivity) this.target, view);
                return;
            case 1:
                LoginActivity.onGoogleButtonClick((LoginActivity) this.target, view);
                return;
            case 2:
                LoginActivity.onYandexButtonClick((LoginActivity) this.target, view);
                return;
            default:
                SettingsActivity.SettingsFragment.onActionTagClick((functions.ResultSupplier) this.target, view);
                return;
        }
    }
}
