/*
 * Runnable with untyped owner and argument, whose kind decides the casts made in run. Kind 0 needs
 * a SettingsFragment and a String, kind 1 a TelegramAuthActivity and a WebView, and any other kind
 * a TelegramAuthActivity and a String.
 */
package ru.tormeto.voicelog.ui;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    public final Object argument;
    // Selects which handler runs.
    public final int kind;
    public final Object owner;

    /**
     * Nothing checks that owner and argument fit kind; a mismatch throws ClassCastException only
     * when run is called.
     */
    public WebViewTask(Object owner, int kind, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                SettingsActivity.SettingsFragment.updateDictionaryField((SettingsActivity.SettingsFragment) this.owner, (String) this.argument);
                return;
            case 1:
                TelegramAuthActivity.runResumeCheck((TelegramAuthActivity) this.owner, (WebView) this.argument);
                return;
            default:
                TelegramAuthActivity.AuthBridge.completeAuth((TelegramAuthActivity) this.owner, (String) this.argument);
                return;
        }
    }
}
