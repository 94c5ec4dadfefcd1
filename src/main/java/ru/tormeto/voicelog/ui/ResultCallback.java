package ru.tormeto.voicelog.ui;

import auth.AuthResult;

import java.util.Map;

/**
 * Result listener whose expected value type follows kind: 0 takes an AuthResult, 1 a Map, and any
 * other kind a Boolean. A wrong type throws ClassCastException.
 */
public final class ResultCallback implements result.ResultListener {
    // Selects which handler runs.
    public final int kind;
    public final base.ActivityHolder owner;

    public ResultCallback(base.ActivityHolder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // result.ResultListener
    public final void onResult(Object value) {
        switch (this.kind) {
            case 0:
                LoginActivity.onYandexAuthResult((LoginActivity) this.owner, (AuthResult) value);
                return;
            case 1:
                MainActivity.onPermissionResult((MainActivity) this.owner, (Map) value);
                return;
            default:
                SearchActivity.invokeMicPermissionResult((SearchActivity) this.owner, (Boolean) value);
                return;
        }
    }
}
