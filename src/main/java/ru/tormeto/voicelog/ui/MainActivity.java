package ru.tormeto.voicelog.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

// SKELETON: replaced by the full implementation (issue 5).
public final class MainActivity extends AppCompatActivity {
    static void onRecordClick(MainActivity activity, View view) {}
    static void onSaveClick(MainActivity activity, View view) {}
    static void onSettingsClick(MainActivity activity, View view) {}
    static void onHistoryClick(MainActivity activity, View view) {}
    static void onInsightsClick(MainActivity activity, View view) {}
    static void onSearchClick(MainActivity activity, View view) {}
    static void onPermissionResult(MainActivity activity, Map result) {}
}
