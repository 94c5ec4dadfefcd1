/*
 * Receives the cards for one date and shows them with InsightsActivity.showCards on the main
 * thread, or an error message in place of the cards. A 401 opens sign-in. A reply whose date no
 * longer matches selectedDate is ignored, so quick day switches cannot show another day's cards.
 */
package ru.tormeto.voicelog.ui;

import android.view.View;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/** Карточки дня; показываются в главном потоке, если день ещё выбран. */
public final class InsightsActivity$loadDaySummary$2 implements Callback {

    final InsightsActivity activity;
    final String date;

    public InsightsActivity$loadDaySummary$2(InsightsActivity activity, String date) {
        this.activity = activity;
        this.date = date;
    }

    static void showDaySummaryError(InsightsActivity activity) {
        activity.binding.progressBar.setVisibility(View.GONE);
        activity.binding.summaryContainer.removeAllViews();
        activity.binding.tvEmpty.setText("Не удалось загрузить карточки дня. Попробуйте позже.");
        activity.binding.tvEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The failure reaches the main thread through InsightsTask kind 2.
        activity.runOnUiThread(new InsightsTask(activity, 2));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read on the OkHttp thread because string() blocks.
        String text = response.body().string();
        activity.runOnUiThread(() -> {
            if (response.code() == 401) {
                activity.navigateToLogin();
                return;
            }
            // A reply for a day that is no longer chosen is dropped.
            if (!date.equals(activity.selectedDate)) return;
            try {
                // A non-2xx status and a body without a cards array both end in the same error
                // view.
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                activity.showCards(new JSONObject(text).getJSONArray("cards"));
            } catch (Exception e) {
                showDaySummaryError(activity);
            }
        });
    }
}
