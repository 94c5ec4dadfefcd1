/*
 * Runnable that passes its stored exception to the activity's showNetworkError. Both switch
 * branches make the same call, so kind has no effect on what runs.
 */
package ru.tormeto.voicelog.ui;

public final class LoginErrorTask implements Runnable {
    public final LoginActivity activity;
    // Selects which handler runs.
    public final int kind;
    public final Exception exception;

    /**
     * Nothing here checks exception for null; it is handed on as given.
     */
    public LoginErrorTask(LoginActivity activity, Exception exception, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.exception = exception;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.showNetworkError(this.exception);
                return;
            default:
                this.activity.showNetworkError(this.exception);
                return;
        }
    }
}
