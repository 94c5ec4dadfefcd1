package ru.tormeto.voicelog.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: replaced by the full implementation (issue 8).
public final class HistoryActivity extends AppCompatActivity {
    static void onFirstActionClick(HistoryActivity activity, View view) {}
    static void onSecondActionClick(HistoryActivity activity, View view) {}
    static void onThirdActionClick(HistoryActivity activity, View view) {}
    static void onOtherActionClick(HistoryActivity activity, View view) {}
}
