package ru.tormeto.voicelog.ui;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.functions.Function1;

/**
 * Function that routes invoke by kind. Kind 0 needs an InsightsActivity owner and a CalendarDay
 * value; any other kind needs a TelegramAuthActivity owner and an OnBackPressedCallback value.
 */
public final class ValueFunctionImpl implements Function1 {
    // Selects which handler runs.
    public final int kind;
    public final AppCompatActivity owner;

    public ValueFunctionImpl(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                return InsightsActivity.selectCalendarDay((InsightsActivity) this.owner, (InsightsActivity.CalendarDay) value);
            default:
                return TelegramAuthActivity.handleBackPress((TelegramAuthActivity) this.owner, (OnBackPressedCallback) value);
        }
    }
}
