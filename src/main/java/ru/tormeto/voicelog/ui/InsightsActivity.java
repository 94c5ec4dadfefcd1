package ru.tormeto.voicelog.ui;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

// SKELETON: replaced by the full implementation (issue 9).
public final class InsightsActivity extends AppCompatActivity {
    public static final class CalendarDay {}
    static void closeScreen(InsightsActivity activity, View view) {}
    static void goPrevMonth(InsightsActivity activity, View view) {}
    static void goNextMonth(InsightsActivity activity, View view) {}
    static void analyzeSelectedDay(InsightsActivity activity, View view) {}
    static void openDigestDialog(InsightsActivity activity, View view) {}
    static void openSettings(InsightsActivity activity, View view) {}
    static void generateDigest(MaterialButton button, LinearLayout container, InsightsActivity activity, state.InsightsState state, View view) {}
    static void selectDigestTab(state.InsightsState state, List items, int position, ArrayList cards, InsightsActivity activity, View view) {}
    static Unit selectCalendarDay(InsightsActivity activity, CalendarDay day) { return Unit.INSTANCE; }
}
