package ru.tormeto.voicelog.ui;

import androidx.activity.p_2;

/**
 * Function that routes invoke by kind. Kind 0 needs an InsightsActivity owner and a CalendarDay
 * value; any other kind needs a TelegramAuthActivity owner and a p_2 value.
 */
public final class ValueFunctionImpl implements functions.ValueFunction {
    // Selects which handler runs.
    public final int kind;
    public final base.ActivityHolder owner;

    public ValueFunctionImpl(base.ActivityHolder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // functions.ValueFunction
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                return InsightsActivity.selectCalendarDay((InsightsActivity) this.owner, (InsightsActivity.CalendarDay) value);
            default:
                return TelegramAuthActivity.handleBackPress((TelegramAuthActivity) this.owner, (p_2) value);
        }
    }
}
