/*
 * Lists transcripts from the server's history endpoint, twenty per page, with a source filter and
 * pull-to-refresh. The filter buttons, refresh and the first load call loadPage(0), which replaces
 * the list; the scroll listener calls loadPage(page + 1) at the bottom, which appends. loadPage
 * cancels any request in flight and enqueues HistoryActivity$loadPage$1, which hands the result
 * back through the locked fields and applyPageResult. A 401 reply logs out and opens
 * LoginActivity.
 */
package ru.tormeto.voicelog.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import ru.tormeto.voicelog.databinding.ActivityHistoryBinding;
import ru.tormeto.voicelog.util.PrefsHelper;

/** История транскриптов: страницы по 20, фильтр по источнику, обновление свайпом. */
public final class HistoryActivity extends AppCompatActivity {

    // ── Views ──

    ActivityHistoryBinding binding;
    /**
     * Its item list is read and changed only on the main thread, by applyPageResult and the
     * binder.
     */
    final TranscriptAdapter adapter = new TranscriptAdapter();

    // ── State ──

    private final OkHttpClient client = new OkHttpClient();
    private String source; // null: all, else "call" or "mic"
    int page, requestedPage; // the last page shown, the one asked for
    /**
     * hasMore comes from the last successful reply; isLoading is true from loadPage until
     * applyPageResult runs, and it gates the scroll listener.
     */
    boolean hasMore, isLoading;

    // Locked on this: the request in flight and its result from HistoryActivity$loadPage$1
    // (code 0: no answer, -1: unreadable; items null unless read).
    Call call;
    /**
     * Set by the callback, cleared when applyPageResult takes the result or when loadPage starts a
     * new request.
     */
    boolean resultReady;
    int resultCode;
    List<JSONObject> resultItems;

    // ── Lifecycle ──

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityHistoryBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Also called after layouts: a page shorter than the screen pulls the next one.
                if (!rv.canScrollVertically(1) && hasMore && !isLoading) loadPage(page + 1);
            }
        });

        binding.btnBack.setOnClickListener(new HistoryClickListener(this, 0));
        binding.filterAll.setOnClickListener(new HistoryClickListener(this, 1));
        binding.filterCall.setOnClickListener(new HistoryClickListener(this, 2));
        binding.filterMic.setOnClickListener(new HistoryClickListener(this, 3));
        // Refreshing keeps the current filter and replaces the list with page 0.
        binding.swipeRefresh.setOnRefreshListener(() -> loadPage(0));

        // Selects All and starts the first load; the filter buttons' look is set here as well.
        setFilter(null, binding.filterAll);
    }

    static void onBackClick(HistoryActivity activity, View view) {
        activity.finish();
    }

    static void onFilterAllClick(HistoryActivity activity, View view) {
        activity.setFilter(null, activity.binding.filterAll);
    }

    static void onFilterCallClick(HistoryActivity activity, View view) {
        activity.setFilter("call", activity.binding.filterCall);
    }

    static void onFilterMicClick(HistoryActivity activity, View view) {
        activity.setFilter("mic", activity.binding.filterMic);
    }

    // ── Loading ──

    private void setFilter(String newSource, Button chosen) {
        source = newSource;
        // The chosen button is selected and opaque, the others half transparent.
        for (Button b : new Button[]{binding.filterAll, binding.filterCall, binding.filterMic}) {
            boolean on = b == chosen;
            b.setSelected(on);
            b.setAlpha(on ? 1f : 0.5f);
        }
        // A new filter always restarts at page 0, which replaces whatever request is running.
        loadPage(0);
    }

    /** Page 0 (filter, refresh) replaces a request in flight; the scroll listener waits. */
    private void loadPage(int p) {
        // Without a token the server answers 401, which leads to sign-in.
        String token = PrefsHelper.INSTANCE.getAuthToken(this);
        // For example page 2 under the call filter asks for …/history?page=2&size=20&source=call;
        // with no filter the source parameter is left out.
        Request request = new Request.Builder()
                .url(PrefsHelper.INSTANCE.getServerUrl(this) + "/api/voicelog/history?page=" + p
                        + "&size=20" + (source != null ? "&source=" + source : ""))
                .addHeader("Authorization", "Bearer " + token)
                .build();
        Call next = client.newCall(request);
        synchronized (this) {
            // Cancelling alone is not enough, as the old callback may already be past its network
            // read; replacing call and clearing resultReady makes deliver and applyPageResult skip
            // its result.
            if (call != null) call.cancel();
            call = next;
            resultReady = false;
        }
        requestedPage = p;
        // From here the scroll listener stays quiet, so later pages never replace one another.
        isLoading = true;
        // The spinner is skipped during a pull-to-refresh, which shows its own indicator, and for
        // pages after 0.
        if (p == 0 && !binding.swipeRefresh.isRefreshing()) {
            binding.tvEmpty.setVisibility(View.GONE);
            binding.progressBar.setVisibility(View.VISIBLE);
        }
        next.enqueue(new HistoryActivity$loadPage$1(this));
    }

    // ── Navigation ──

    void navigateToLogin() {
        // Logs out through PrefsHelper before opening sign-in; finish removes this screen from the
        // back stack.
        PrefsHelper.INSTANCE.logout(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    // ── List ──

    /** A TextView per transcript: date and source, then the text. */
    static final class TranscriptAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<JSONObject> items = new ArrayList<>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView tv = new TextView(parent.getContext());
            // Twelve density-independent pixels; at density 2.5 that is 30 px on each side.
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad, pad, pad);
            return new RecyclerView.ViewHolder(tv) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject t = items.get(position);
            String src = t.optString("source");
            // Any other source value is shown as it arrives.
            String label = "call".equals(src) ? "📞 Звонок" : "mic".equals(src) ? "🎙 Микрофон" : src;
            String d = t.optString("createdAt"); // "2024-05-01T10:00:00" → "01.05.2024 10:00"
            // Only strings with a 'T' at index 10 and at least 16 characters are rewritten;
            // anything else is shown unchanged.
            if (d.length() >= 16 && d.charAt(10) == 'T') d = d.substring(8, 10) + "."
                    + d.substring(5, 7) + "." + d.substring(0, 4) + " " + d.substring(11, 16);
            ((TextView) holder.itemView).setText(d + " · " + label + "\n" + t.optString("text"));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
