package ru.tormeto.voicelog.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Click handler where kinds 0 to 2 need a LoginActivity target. Any other kind treats target as a
 * Function0, the settings action tag's click action.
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
                ((LoginActivity) this.target).startTelegramWidgetAuth();
                return;
            case 1:
                ((LoginActivity) this.target).startGoogleNativeAuth();
                return;
            case 2:
                ((LoginActivity) this.target).startYandexNativeAuth();
                return;
            default:
                ((Function0) this.target).invoke();
                return;
        }
    }
}
