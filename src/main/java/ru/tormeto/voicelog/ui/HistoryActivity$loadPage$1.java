/*
 * Carries one history-page request from the OkHttp thread to the screen. onResponse or onFailure
 * turns the reply into a code and an item list. deliver stores them on the activity under its lock
 * and posts ActionRunnable kind 0 to the main thread. applyPageResult takes a stored result there
 * at most once and updates the list. The activity's call field decides which reply counts: a reply
 * from a call that loadPage has since replaced is dropped before it touches shared state.
 */
package ru.tormeto.voicelog.ui;

import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** Страница истории: читается в потоке OkHttp, показывается в главном. */
public final class HistoryActivity$loadPage$1 implements Callback {

    final HistoryActivity activity;

    public HistoryActivity$loadPage$1(HistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Code 0 with null items is what applyPageResult reads as a network error.
        deliver(call, 0, null, false);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        int code = response.code();
        List<JSONObject> items = null;
        boolean hasMore = false;
        try (ResponseBody body = response.body()) { // read here: string() blocks
            // A non-2xx reply keeps its HTTP status and null items, so the screen can name the
            // server status.
            if (response.isSuccessful()) {
                JSONObject json = new JSONObject(body.string());
                JSONArray array = json.getJSONArray("items");
                items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
                hasMore = json.optBoolean("hasMore");
            }
        } catch (Exception e) {
            // Any read or parse failure, including a missing items array, becomes -1, and items
            // built before the failure are discarded.
            code = -1;
            items = null;
        }
        deliver(call, code, items, hasMore);
    }

    private void deliver(Call call, int code, List<JSONObject> items, boolean hasMore) {
        // The identity check and the writes share the lock with loadPage, so a newer loadPage
        // cannot slip in between them.
        synchronized (activity) {
            // A replaced (cancelled) request's result is dropped.
            if (call != activity.call) return;
            activity.resultCode = code;
            activity.resultItems = items;
            if (items != null) activity.hasMore = hasMore; // read while isLoading is off
            activity.resultReady = true;
        }
        // Views may only be changed on the main thread, so the stored result goes there through
        // ActionRunnable kind 0.
        activity.runOnUiThread(new ActionRunnable(0, activity));
    }

    static void applyPageResult(HistoryActivity activity) {
        int code;
        List<JSONObject> items;
        synchronized (activity) {
            // resultReady is false when a newer loadPage has reset it or this result was already
            // taken, so stale or repeated runs return here without touching the screen.
            if (!activity.resultReady) return;
            activity.resultReady = false;
            // Clearing call marks no request in flight, so the next loadPage has nothing to
            // cancel.
            activity.call = null;
            code = activity.resultCode;
            items = activity.resultItems;
        }
        // isLoading goes off on every outcome, letting the scroll listener ask for more again.
        activity.isLoading = false;
        activity.binding.progressBar.setVisibility(View.GONE);
        activity.binding.swipeRefresh.setRefreshing(false);
        if (code == 401) {
            activity.navigateToLogin();
            return;
        }
        if (items == null) {
            // The list is kept; after a failed reload it may be another filter's, so no paging on.
            if (activity.requestedPage == 0) activity.hasMore = false;
            // Code 0 means no answer and -1 an unreadable body; any other value is shown as the
            // server's status, e.g. 500 gives "Ошибка сервера (500)".
            Toast.makeText(activity, code == 0 ? "Ошибка сети. Попробуйте позже."
                    : code == -1 ? "Ошибка разбора ответа"
                    : "Ошибка сервера (" + code + ")", Toast.LENGTH_SHORT).show();
            return;
        }
        HistoryActivity.TranscriptAdapter adapter = activity.adapter;
        // page advances only on success, so a failed page 3 leaves page at 2 and the next scroll
        // asks for page 3 again.
        activity.page = activity.requestedPage;
        if (activity.page == 0) {
            adapter.items.clear();
            adapter.items.addAll(items);
            adapter.notifyDataSetChanged();
            activity.binding.recyclerView.scrollToPosition(0);
        } else {
            // Offset paging shifts when a transcript arrives meanwhile: listed ids are skipped.
            Set<String> listed = new HashSet<>();
            for (JSONObject t : adapter.items) listed.add(t.optString("id"));
            int start = adapter.items.size();
            // For example with ids a, b, c listed and a reply of c, d, only d is added: start is 3
            // and one row is inserted.
            for (JSONObject t : items) if (listed.add(t.optString("id"))) adapter.items.add(t);
            adapter.notifyItemRangeInserted(start, adapter.items.size() - start);
        }
        // The empty hint follows the whole list, not just this page.
        activity.binding.tvEmpty.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
