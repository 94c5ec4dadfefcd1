/*
 * Runnable that calls one of three LoginActivity result methods on run. The six kinds fall into
 * two sets of three: 0 and 3 report success, 1 and 4 an auth error, and 2 and every other value a
 * server error.
 */
package ru.tormeto.voicelog.ui;

public final class LoginTask implements Runnable {
    public final LoginActivity activity;
    // Selects which handler runs.
    public final int kind;

    public LoginTask(LoginActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.onAuthSuccess();
                return;
            case 1:
                this.activity.showAuthError();
                return;
            case 2:
                this.activity.showServerError();
                return;
            // Same call as kind 0, so kind 3 differs from it only in its number.
            case 3:
                this.activity.onAuthSuccess();
                return;
            case 4:
                this.activity.showAuthError();
                return;
            // Covers kind 5 and any other value, so an unknown kind shows a server error.
            default:
                this.activity.showServerError();
                return;
        }
    }
}
