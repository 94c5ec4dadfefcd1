package ru.tormeto.voicelog.ui;

import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.yandex.authsdk.YandexAuthResult;

import java.util.Map;

/**
 * Result listener whose expected value type follows kind: 0 takes a YandexAuthResult, 1 a Map, and any
 * other kind a Boolean. A wrong type throws ClassCastException.
 */
public final class ResultCallback implements ActivityResultCallback {
    // Selects which handler runs.
    public final int kind;
    public final AppCompatActivity owner;

    public ResultCallback(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object value) {
        switch (this.kind) {
            case 0:
                ((LoginActivity) this.owner).onYandexAuthResult((YandexAuthResult) value);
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
