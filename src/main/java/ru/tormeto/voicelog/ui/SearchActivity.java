/*
 * Searches transcripts from a typed or spoken query and shows the answer with its metadata, or an
 * error card. performSearch trims the query, builds a JSON body and POSTs it with a bearer token.
 * The SearchActivity$performSearch$1 callback then clears isSearching on the UI thread and calls
 * renderResult, showError or navigateToLogin. Voice input creates a new SpeechRecognizer for each
 * session: partial results fill the query field, and a final result starts a search. A missing
 * token or a 401 response logs out and opens LoginActivity.
 */
package ru.tormeto.voicelog.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tormeto.voicelog.R;
import ru.tormeto.voicelog.util.PrefsHelper;

/** Голосовой/текстовый поиск по транскриптам VoiceLog. */
public final class SearchActivity extends AppCompatActivity {

    // ── Views ────────────────────────────────────────────────────────────────

    private EditText etQuery;
    private ImageButton btnVoice;
    private ImageButton btnSearch;

    private ProgressBar progressBar;
    private TextView tvEmpty;
    private TextView tvVoiceStatus;

    ScrollView scrollResult;
    private MaterialCardView cardResult;
    private TextView tvMetaDate;
    private TextView tvMetaCount;
    private TextView tvMetaCost;
    private TextView tvAnswer;

    private MaterialCardView cardError;
    private TextView tvError;

    // ── State ────────────────────────────────────────────────────────────────

    private OkHttpClient client;
    /**
     * Package-private so the response callback can reset it. It is set before a request is sent
     * and blocks any second search until cleared.
     */
    boolean isSearching;
    /**
     * Tracks whether a recognizer session is running, so toggleVoiceInput knows whether the button
     * should stop or start listening.
     */
    private boolean isListening;
    private SpeechRecognizer speechRecognizer;

    /** Разрешение на микрофон через Activity Result API. */
    private final ActivityResultLauncher<String> micPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    new ResultCallback(this, 2)
            );

    /**
     * Runs when the RECORD_AUDIO request returns. A grant goes straight to startVoiceInput,
     * because toggleVoiceInput has already found the permission missing. A denial only shows a
     * toast.
     */
    static void invokeMicPermissionResult(SearchActivity activity, Boolean granted) {
        if (!granted) {
            Toast.makeText(activity,
                    "Необходимо разрешение на микрофон",
                    Toast.LENGTH_SHORT).show();
        } else {
            activity.startVoiceInput();
        }
    }

    public SearchActivity() {
        // One client per activity instance. The read timeout is set longer than the connect
        // timeout so the server has time to produce the answer after connecting.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        etQuery        = findViewById(R.id.etSearchQuery);
        btnVoice       = findViewById(R.id.btnVoice);
        btnSearch      = findViewById(R.id.btnSearch);
        progressBar    = findViewById(R.id.progressBar);
        tvEmpty        = findViewById(R.id.tvEmpty);
        tvVoiceStatus  = findViewById(R.id.tvVoiceStatus);
        scrollResult   = findViewById(R.id.scrollResult);
        cardResult     = findViewById(R.id.cardResult);
        tvMetaDate     = findViewById(R.id.tvMetaDate);
        tvMetaCount    = findViewById(R.id.tvMetaCount);
        tvMetaCost     = findViewById(R.id.tvMetaCost);
        tvAnswer       = findViewById(R.id.tvAnswer);
        cardError      = findViewById(R.id.cardError);
        tvError        = findViewById(R.id.tvError);

        // SearchClickListener is given code 0 for back, 1 for search and 2 for voice, one instance
        // per button.
        findViewById(R.id.btnBack).setOnClickListener(new SearchClickListener(this, 0));

        btnSearch.setOnClickListener(new SearchClickListener(this, 1));

        btnVoice.setOnClickListener(new SearchClickListener(this, 2));

        // Returning true consumes the search key. Any other editor action returns false and keeps
        // its default handling.
        etQuery.setOnEditorActionListener((tv, actionId, event) -> {
            // The keyboard's search key behaves like btnSearch.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the recognizer created by the last startVoiceInput call, if there was one.
        if (speechRecognizer != null) speechRecognizer.destroy();
    }

    /**
     * These static helpers take the activity as a parameter, so listener and task classes can call
     * its private methods through them.
     */
    static void invokeCloseScreen(SearchActivity activity, View view) {
        activity.finish();
    }

    static void invokePerformSearch(SearchActivity activity, View view) {
        activity.performSearch();
    }

    static void invokeToggleVoiceInput(SearchActivity activity, View view) {
        activity.toggleVoiceInput();
    }

    static void scrollResultToTop(SearchActivity activity) {
        activity.scrollResult.scrollTo(0, 0);
    }

    // ── Search ───────────────────────────────────────────────────────────────

    private void performSearch() {
        // Surrounding whitespace is trimmed first, so a query of only spaces counts as empty. An
        // empty query, or one sent while a search is in flight, returns with no UI change.
        String query = StringsKt.trim(etQuery.getText().toString()).toString();
        if (query.length() == 0 || this.isSearching) return;

        // The flag is raised before the token check, so the no-token branch must lower it again
        // itself.
        this.isSearching = true;
        showLoading();

        String token = PrefsHelper.INSTANCE.getAuthToken(this);
        // A null or blank token is treated like a 401: the session is cleared and the screen is
        // replaced by login, even though showLoading has already run.
        if (token == null || StringsKt.isBlank(token)) {
            this.isSearching = false;
            navigateToLogin();
            return;
        }

        String baseUrl = PrefsHelper.INSTANCE.getServerUrl(this);
        JSONObject body = new JSONObject();
        // put with a String key and value is not expected to throw here. The checked exception is
        // rethrown unchecked so the method needs no throws clause.
        try {
            body.put("query", query);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        RequestBody requestBody = RequestBody.Companion
                .create(body.toString(), MediaType.Companion.get("application/json"));

        // The endpoint is the stored server URL with "/api/voicelog/search" appended as-is.
        Request request = new Request.Builder()
                .url(baseUrl + "/api/voicelog/search")
                .addHeader("Authorization", "Bearer " + token)
                .post(requestBody)
                .build();

        // enqueue returns at once. The callback runs on an OkHttp thread and must hop to the UI
        // thread before touching views.
        client.newCall(request).enqueue(new SearchActivity$performSearch$1(this));
    }

    /** Строка следа поиска: период запроса и число просмотренных дней. */
    private String buildSearchTraceText(String from, String to, int candidateDays) {
        // Both ends blank gives an empty string, and renderResult then falls back to
        // dateFormatted. Only one end present shows just that date.
        if (StringsKt.isBlank(from) && StringsKt.isBlank(to)) return "";
        StringBuilder sb = new StringBuilder("🔍 ");
        if (!StringsKt.isBlank(from) && !StringsKt.isBlank(to)) {
            String shortFrom = this.formatShortDate(from);
            String shortTo = this.formatShortDate(to);
            // The ends are compared after reducing each to dd.MM. A one-day period therefore
            // prints a single date instead of "x – x".
            sb.append(!shortFrom.equals(shortTo) ? shortFrom + " – " + shortTo : shortFrom);
        } else if (!StringsKt.isBlank(from)) {
            sb.append(formatShortDate(from));
        } else {
            sb.append(formatShortDate(to));
        }
        // The day count is added only when positive. For example, 3 gives " · 3 дня" after the
        // period.
        if (candidateDays > 0) {
            sb.append(" · " + candidateDays + " ");
            sb.append(pluralDays(candidateDays));
        }
        return sb.toString();
    }

    private String formatShortDate(String isoDate) {
        // Any parse failure yields the unformatted substringBefore result instead of an exception, so a
        // malformed date still shows as text.
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Only the text before the first 'T' is parsed, or the whole string if there is no
            // 'T'. A timestamp with a time part therefore reads as its date.
            Date d = input.parse(StringsKt.substringBefore(isoDate, 'T', isoDate));
            if (d == null) return isoDate;
            SimpleDateFormat output = new SimpleDateFormat("dd.MM", Locale.getDefault());
            return output.format(d);
        } catch (Exception e) {
            // The fallback is the same pre-'T' text, so the user sees the raw date instead of
            // dd.MM.
            return StringsKt.substringBefore(isoDate, 'T', isoDate);
        }
    }

    /** "1 день", "2 дня", "5 дней" — русское склонение. */
    private String pluralDays(int n) {
        // The form depends on the last digit and the last two digits. 1 and 21 give "день", 11
        // gives "дней", 2–4 and 22 give "дня", 12–14 give "дней", and 5 or 0 give "дней".
        int n10 = n % 10;
        int n100 = n % 100;
        if (n10 == 1 && n100 != 11) return "день";
        if (2 <= n10 && n10 < 5 && (12 > n100 || n100 >= 15)) return "дня";
        return "дней";
    }

    /**
     * Runs on the UI thread from the response callback. A non-empty "error" field in a successful
     * response still leads to the error card.
     */
    void renderResult(JSONObject json) {
        progressBar.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);

        String error = json.optString("error", "");
        if (error.length() > 0) {
            showError(error);
            return;
        }

        cardError.setVisibility(View.GONE);
        cardResult.setVisibility(View.VISIBLE);

        String date = json.optString("dateFormatted", "");
        int count = json.optInt("transcriptCount", 0);
        long cost = json.optLong("costKopeks", 0L);
        String periodFrom = json.optString("searchPeriodFrom", "");
        String periodTo = json.optString("searchPeriodTo", "");
        int candidateDays = json.optInt("candidateDays", 0);
        String traceText = this.buildSearchTraceText(periodFrom, periodTo, candidateDays);
        // The search trace takes priority. Without it the formatted date is used with a calendar
        // prefix, and if both are empty the row is hidden.
        tvMetaDate.setText(traceText.length() > 0 ?
                traceText : (date.length() > 0 ? "📅 " + date : ""));
        tvMetaDate.setVisibility(tvMetaDate.getText().length() > 0 ? View.VISIBLE : View.GONE);
        // A zero or missing count or cost hides its row instead of showing a 0 value.
        tvMetaCount.setText(count > 0 ? "📄 " + count + " записей" : "");
        tvMetaCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        tvMetaCost.setText(cost > 0L ? "💰 " + formatRub(cost) : "");
        tvMetaCost.setVisibility(cost > 0L ? View.VISIBLE : View.GONE);

        // "Нет ответа" is shown only when the answer key is absent.
        String answer = json.optString("answer", "Нет ответа");
        tvAnswer.setText(answer);

        // The scroll is posted to the view's queue, so it runs after the new answer has been laid
        // out instead of against the old content height.
        scrollResult.post(new SearchTask(this, 0));
    }

    /** Сумма в рублях из копеек — два знака после запятой. */
    private String formatRub(long kopeks) {
        // The kopeks are divided by 100 and formatted with two decimals using the device locale.
        // For example, 12345 becomes "123.45 ₽", or "123,45 ₽" where the decimal separator is a
        // comma.
        return String.format(Locale.getDefault(), "%.2f ₽", kopeks / 100.0);
    }

    /**
     * Shared by every failure path: network, HTTP status, parse errors and a server-supplied error
     * message. The progress bar and result card are hidden so only the error is visible.
     */
    void showError(String message) {
        progressBar.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        cardResult.setVisibility(View.GONE);
        cardError.setVisibility(View.VISIBLE);
        tvError.setText("⚠️ " + message);
    }

    /**
     * Hides every other state view, so only the progress bar shows while a request runs.
     */
    private void showLoading() {
        tvEmpty.setVisibility(View.GONE);
        cardResult.setVisibility(View.GONE);
        cardError.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    // ── Voice Input ──────────────────────────────────────────────────────────

    private void startVoiceInput() {
        // If no recognition service exists, the method shows a toast and returns before any state
        // or button color changes.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this,
                    "Голосовой ввод недоступен на этом устройстве",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Any previous recognizer is destroyed first, so only one session and one listener are
        // active at a time.
        if (speechRecognizer != null) speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            public void onBeginningOfSpeech() {}
            public void onBufferReceived(byte[] buffer) {}
            // End of speech only resets the indicator. The final text still arrives afterwards in
            // onResults.
            public void onEndOfSpeech() {
                isListening = false;
                btnVoice.setColorFilter(getColor(R.color.text_secondary));
                tvVoiceStatus.setVisibility(View.GONE);
            }
            public void onEvent(int eventType, Bundle params) {}
            // Partial results update the field live without searching. The cursor is moved to the
            // end of the new text.
            public void onPartialResults(Bundle partialResults) {
                ArrayList<String> matches = partialResults != null
                        ? partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        : null;
                if (matches != null && !matches.isEmpty()) {
                    etQuery.setText(matches.get(0));
                    etQuery.setSelection(etQuery.getText().length());
                }
            }
            public void onReadyForSpeech(Bundle params) {}
            public void onResults(Bundle results) {
                ArrayList<String> matches = results != null
                        ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        : null;
                if (matches != null && !matches.isEmpty()) {
                    etQuery.setText(matches.get(0));
                    etQuery.setSelection(etQuery.getText().length());
                    // Only a final result starts a search. performSearch itself ignores it if a
                    // search is already running.
                    performSearch();
                }
            }
            public void onRmsChanged(float rmsdB) {}
            public void onError(int errorCode) {
                isListening = false;
                btnVoice.setColorFilter(getColor(R.color.text_secondary));
                tvVoiceStatus.setVisibility(View.GONE);
                // No match and a speech timeout end listening silently; other codes are shown to
                // the user.
                if (errorCode != SpeechRecognizer.ERROR_NO_MATCH
                        && errorCode != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    Toast.makeText(SearchActivity.this,
                            "Ошибка голосового ввода (" + errorCode + ")",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Asking for a single result makes matches.get(0) the only candidate the listener reads.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        speechRecognizer.startListening(intent);
        // The listening state and accent color are set only after startListening has been called
        // on the new recognizer.
        isListening = true;
        btnVoice.setColorFilter(getColor(R.color.accent));
        tvVoiceStatus.setVisibility(View.VISIBLE);
    }

    private void stopVoiceInput() {
        // stopListening ends capture but still lets the recognizer deliver results for what was
        // heard, which can trigger a search through onResults.
        if (speechRecognizer != null) speechRecognizer.stopListening();
        isListening = false;
        btnVoice.setColorFilter(getColor(R.color.text_secondary));
        tvVoiceStatus.setVisibility(View.GONE);
    }

    /**
     * There are three outcomes: an active session is stopped, a granted permission starts
     * listening at once, and otherwise the permission request runs and its result decides.
     */
    private void toggleVoiceInput() {
        if (isListening) {
            stopVoiceInput();
        } else if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startVoiceInput();
        } else {
            micPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
        }
    }

    // ── Navigation ───────────────────────────────────────────────────────────

    void navigateToLogin() {
        // The stored session is cleared before login opens. finish() removes this screen so Back
        // does not return to it.
        PrefsHelper.INSTANCE.logout(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
