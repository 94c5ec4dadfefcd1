/*
 * Receives the OkHttp result of a search request and hands it to SearchActivity on the main
 * thread. onResponse reads the body on the network thread, then posts handleResponse.
 * handleResponse clears isSearching and then shows a login screen, a server error, a parse error
 * or the rendered result. onFailure posts a SearchTask with code 1 instead.
 */
package ru.tormeto.voicelog.ui;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/** Обработка ответа на поисковый запрос; экран обновляется в главном потоке. */
public final class SearchActivity$performSearch$1 implements Callback {

    final SearchActivity activity;

    public SearchActivity$performSearch$1(SearchActivity searchActivity) {
        this.activity = searchActivity;
    }

    static final void invokeOnFailure(SearchActivity activity) {
        activity.isSearching = false;
        activity.showError("Ошибка сети. Попробуйте позже.");
    }

    /**
     * Status checks run before parsing, so a 401 goes to login whatever the body holds. An empty
     * body on a successful response makes JSONObject throw, which shows the parse error.
     */
    private static final void handleResponse(SearchActivity activity, Response response, String responseText) {
        activity.isSearching = false;
        if (response.code() == 401) {
            activity.navigateToLogin();
            return;
        }
        if (!response.isSuccessful()) {
            activity.showError("Ошибка сервера (" + response.code() + ")");
            return;
        }

        try {
            activity.renderResult(new JSONObject(responseText));
        } catch (Exception e) {
            activity.showError("Ошибка разбора ответа");
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.activity.runOnUiThread(new SearchTask(this.activity, 1));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody okBody = response.body();
        // The body is read here and not inside the posted lambda because string() blocks and can
        // be consumed only once.
        String responseText = okBody != null ? okBody.string() : "";
        this.activity.runOnUiThread(() -> handleResponse(this.activity, response, responseText));
    }
}
