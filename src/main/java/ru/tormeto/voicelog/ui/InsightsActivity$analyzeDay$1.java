/*
 * Handles the reply to a day-analysis request: a 401 opens sign-in, other error statuses re-enable
 * the button and show a toast, and success reloads the selected day's cards and the calendar.
 */
package ru.tormeto.voicelog.ui;

import android.view.View;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Анализ дня: при успехе день и календарь загружаются заново. */
public final class InsightsActivity$analyzeDay$1 implements Callback {

    final InsightsActivity activity;

    public InsightsActivity$analyzeDay$1(InsightsActivity activity) {
        this.activity = activity;
    }

    static void showAnalyzeError(InsightsActivity activity) {
        activity.binding.btnAnalyze.setEnabled(true);
        activity.binding.progressBar.setVisibility(View.GONE);
        Toast.makeText(activity, "Не удалось проанализировать день", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The failure reaches the main thread through InsightsTask kind 0.
        activity.runOnUiThread(new InsightsTask(activity, 0));
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        // Only the status is used, so the response is released at once.
        response.close();
        activity.runOnUiThread(() -> {
            if (code == 401) {
                activity.navigateToLogin();
            } else if (code >= 300) {
                showAnalyzeError(activity);
            } else {
                activity.binding.btnAnalyze.setEnabled(true);
                // The progress bar stays on until the day reply started by reload is shown.
                activity.reload();
            }
        });
    }
}
