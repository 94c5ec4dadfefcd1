/*
 * Finishes a card reject started by InsightsActivity.rejectCard: a 2xx reply removes the card and
 * reloads, and a failure shows a toast. Both paths clear rejecting so another reject may start.
 */
package ru.tormeto.voicelog.ui;

import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Отклонение карточки: при успехе она убирается, день загружается заново. */
public final class InsightsActivity$rejectCard$1 implements Callback {

    final InsightsActivity activity;

    public InsightsActivity$rejectCard$1(InsightsActivity activity) {
        this.activity = activity;
    }

    static void handleRejectSuccess(InsightsActivity activity) {
        activity.binding.summaryContainer.removeView(activity.rejecting);
        // Cleared only after removeView, which still needs the card.
        activity.rejecting = null;
        activity.reload();
    }

    static void handleRejectFailure(InsightsActivity activity) {
        activity.rejecting = null;
        Toast.makeText(activity, "Не удалось отклонить карточку", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(new InsightsTask(activity, 4));
    }

    @Override
    public void onResponse(Call call, Response response) {
        int code = response.code();
        response.close();
        // Below 300 runs InsightsTask kind 3, anything else kind 4, the same kind used for a
        // network failure.
        if (code == 401) activity.runOnUiThread(activity::navigateToLogin);
        else activity.runOnUiThread(new InsightsTask(activity, code < 300 ? 3 : 4));
    }
}
