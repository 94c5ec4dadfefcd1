/*
 * Records microphone audio as 16 kHz mono 16-bit PCM, keeps only the 20 ms frames louder than a
 * silence threshold, writes them to a WAV file in app storage and uploads that file on request. A
 * record click asks for the microphone permission if needed, then starts a background thread that
 * reads the recorder and appends kept frames to a byte stream that it shares with the main thread
 * through the kept field. Stopping clears the volatile flag, joins that thread and only then turns
 * the stream into the file. The threshold is either the manual setting or is measured from the
 * first second of each recording. An upload posts the file with the stored token and shows the
 * returned text, while a 401 reply, or a missing token on resume, leads to sign-in.
 */
package ru.tormeto.voicelog.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import ru.tormeto.voicelog.databinding.ActivityMainBinding;
import ru.tormeto.voicelog.util.PrefsHelper;

/** Главный экран: запись с микрофона без тишины, отправка последней записи, переходы. */
public final class MainActivity extends AppCompatActivity {

    // ── State ────────────────────────────────────────────────────────────────

    /** 16 kHz mono 16-bit; a frame is 20 ms. */
    static final int SAMPLE_RATE = 16000, FRAME = 320;
    /** Auto mode: threshold = noise RMS × 2 + 100, never below MIN_THRESHOLD. */
    static final int MIN_THRESHOLD = 200;
    /**
     * The file name is fixed inside getFilesDir(), so each stop overwrites the previous recording
     * and saveLast sends the latest one.
     */
    static final String WAV_NAME = "last_recording.wav";

    /**
     * This is inflated in onCreate and left package-private; the static handlers below and AppTry
     * reach the views through it.
     */
    ActivityMainBinding binding;
    /**
     * A single client is built in the constructor, and every upload from this screen shares its
     * timeouts.
     */
    private final OkHttpClient client;
    /**
     * It is set by startRecording and set back to null by stopRecording after the join.
     */
    private Thread recordThread;
    /**
     * It is written on the main thread and polled by readLoop. Being volatile makes the false set
     * by stopRecording visible to that thread, which then leaves its loop.
     */
    private volatile boolean isRecording;
    /** Frames above the threshold (little-endian PCM), written by the recording thread. */
    private ByteArrayOutputStream kept;
    /**
     * It is read and written only on the main thread, because both network callbacks go through
     * runOnUiThread, and it blocks a second upload while one is in flight.
     */
    private boolean isSaving;

    /**
     * Registration happens in a field initializer because the Activity Result API requires it
     * before the activity is started. The result is a map from permission name to a granted flag.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new ResultCallback(this, 1)
            );

    /** The 60 s read timeout gives the server a minute to transcribe. */
    public MainActivity() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.btnRecord.setOnClickListener(new MainClickListener(this, 0));
        binding.btnSaveLast.setOnClickListener(new MainClickListener(this, 1));
        binding.btnSettings.setOnClickListener(new MainClickListener(this, 2));
        binding.btnHistory.setOnClickListener(new MainClickListener(this, 3));
        binding.btnInsights.setOnClickListener(new MainClickListener(this, 4));
        binding.btnSearch.setOnClickListener(new MainClickListener(this, 5));
    }

    /**
     * This also runs on the first start, so an activity opened without a token leaves at once.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Settings' logout returns here; a signed-out user goes back to sign-in.
        if (!PrefsHelper.INSTANCE.isLoggedIn(this)) navigateToLogin();
    }

    @Override
    public void onDestroy() {
        // Stopping here makes the recording thread free the microphone, and it still writes what
        // was kept to the file.
        if (isRecording) stopRecording();
        super.onDestroy();
    }

    static void onRecordClick(MainActivity activity, View view) {
        activity.toggleRecording();
    }

    static void onSaveClick(MainActivity activity, View view) {
        activity.saveLast();
    }

    static void onSettingsClick(MainActivity activity, View view) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    static void onHistoryClick(MainActivity activity, View view) {
        activity.startActivity(new Intent(activity, HistoryActivity.class));
    }

    static void onInsightsClick(MainActivity activity, View view) {
        activity.startActivity(new Intent(activity, InsightsActivity.class));
    }

    static void onSearchClick(MainActivity activity, View view) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }

    /**
     * The method is static, so the activity is passed in explicitly.
     */
    static void onPermissionResult(MainActivity activity, Map result) {
        // Boolean.TRUE.equals treats a missing or null entry as a denial. A denial only shows a
        // message, and recording stays off.
        if (Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO))) {
            activity.startRecording();
        } else {
            activity.binding.tvStatus.setText("Необходимо разрешение на микрофон");
        }
    }

    // ── Recording ────────────────────────────────────────────────────────────

    private void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            // The answer arrives asynchronously, so nothing starts here.
            permissionLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO});
        }
    }

    private void startRecording() {
        int channel = AudioFormat.CHANNEL_IN_MONO, encoding = AudioFormat.ENCODING_PCM_16BIT;
        AudioRecord rec;
        try {
            // getMinBufferSize is given in bytes, and Math.max keeps the recorder's buffer at
            // least 5120 bytes, which is 160 ms of 16-bit mono audio at 16 kHz.
            int buffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, channel, encoding);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, channel, encoding,
                    Math.max(buffer, FRAME * 16));
            // Everything that can fail comes before any state changes, so after a failure
            // isRecording stays false and the UI shows only the message.
            rec.startRecording();
        } catch (RuntimeException e) {
            // SecurityException (permission revoked) or IllegalStateException (mic unavailable).
            binding.tvStatus.setText("Микрофон недоступен");
            return;
        }

        // The settings are read on the main thread before the thread starts. A threshold of -1
        // tells readLoop to calibrate.
        boolean manual = PrefsHelper.INSTANCE.isManualSilenceThresholdEnabled(this);
        int manualThreshold = PrefsHelper.INSTANCE.getManualSilenceThreshold(this);
        isRecording = true;
        // The local and the field point at one fresh stream: the thread writes through out, and
        // stopRecording reads kept after the join.
        ByteArrayOutputStream out = kept = new ByteArrayOutputStream();
        // From here the recorder belongs to the thread, which stops and releases it when its loop
        // ends.
        recordThread = new Thread(() -> readLoop(rec, out, manual ? manualThreshold : -1));
        recordThread.start();

        binding.recordingRing.setVisibility(View.VISIBLE);
        binding.btnRecord.setText("Стоп");
        binding.tvStatus.setText(manual ? "Идёт запись…" : "Идёт запись… (1-я секунда — калибровка)");
    }

    /** Recording thread. threshold < 0 (auto): the first second only measures the noise. */
    private void readLoop(AudioRecord rec, ByteArrayOutputStream out, int threshold) {
        // A buffer for one 20 ms frame of samples, reused for every read.
        short[] frame = new short[FRAME];
        // It holds 640 bytes, one full frame, and turns samples into the little-endian bytes that
        // WAV data uses.
        ByteBuffer bytes = ByteBuffer.allocate(FRAME * 2).order(ByteOrder.LITTLE_ENDIAN);
        double noiseSum = 0;
        int noiseCount = 0;
        try {
            while (isRecording) {
                // This is a blocking read, and n can be smaller than FRAME, so only the first n
                // samples are used below.
                int n = rec.read(frame, 0, FRAME);
                // A negative value is an AudioRecord error code; the loop ends and the finally
                // block frees the recorder.
                if (n < 0) break;
                if (n == 0) continue;
                double sum = 0;
                // The sum of squares is kept in a double, and the RMS is sqrt(sum / n). For
                // example, 320 samples alternating between +3000 and -3000 give a sum of 2.88e9
                // and an RMS of 3000.
                for (int i = 0; i < n; i++) sum += (double) frame[i] * frame[i];
                if (threshold < 0) {
                    noiseSum += sum;
                    noiseCount += n;
                    // Calibration ends once 16000 samples (one second) have been read. For
                    // example, a noise RMS of 36 gives 2 × 36 + 100 = 172, which is raised to
                    // MIN_THRESHOLD, 200; an RMS of 300 gives 700.
                    if (noiseCount >= SAMPLE_RATE) {
                        double noiseRms = Math.sqrt(noiseSum / noiseCount);
                        threshold = Math.max(MIN_THRESHOLD, (int) Math.round(noiseRms * 2) + 100);
                        // The result is saved under the calibrated key on this background thread.
                        // After this, threshold is no longer negative, so later frames skip this
                        // branch.
                        PrefsHelper.INSTANCE.setCalibratedSilenceThreshold(this, threshold);
                    }
                    // Every calibration frame is dropped, including the one that completes the
                    // measurement.
                    continue;
                }
                // A frame whose RMS is at or below the threshold counts as silence and is dropped.
                // A frame with an RMS of 3000 against a threshold of 200 is kept.
                if (Math.sqrt(sum / n) <= threshold) continue;
                // clear resets the position, so asShortBuffer writes from byte 0 in little-endian
                // order, and only n × 2 bytes go to the stream.
                bytes.clear();
                bytes.asShortBuffer().put(frame, 0, n);
                out.write(bytes.array(), 0, n * 2);
            }
        } finally {
            // This runs even when read throws, so the microphone is freed whichever way the loop
            // ends.
            rec.stop();
            rec.release();
        }
    }

    private void stopRecording() {
        // The flag is cleared first so that readLoop leaves after its current read; join then
        // waits for its last write to kept.
        isRecording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            // The interrupt is kept on the thread's flag instead of being lost, and the method
            // carries on.
            Thread.currentThread().interrupt();
        }
        recordThread = null;
        binding.recordingRing.setVisibility(View.GONE);
        binding.btnRecord.setText("Запись");

        // The stream is read only after the join, so it holds every frame the thread kept.
        byte[] pcm = kept.toByteArray();
        kept = null;
        // Written aside, then renamed: an upload still reading the old file isn't changed.
        File tmp = new File(getFilesDir(), WAV_NAME + ".tmp");
        try {
            writeWav(tmp, pcm);
            // renameTo returns false rather than throwing; turning that into an IOException sends
            // it to the same error message.
            if (!tmp.renameTo(new File(getFilesDir(), WAV_NAME))) throw new IOException("rename");
        } catch (IOException e) {
            binding.tvStatus.setText("Не удалось сохранить запись");
            return;
        }
        // There are two bytes per sample, so 48000 bytes give 48000 / 2 / 16000 = 1.5 s of kept
        // sound, not the wall-clock length of the recording.
        double seconds = pcm.length / 2.0 / SAMPLE_RATE;
        binding.tvStatus.setText(String.format(Locale.getDefault(), "Записано %.1f с", seconds));
    }

    /** 44-byte RIFF header, then 16 kHz mono 16-bit PCM. */
    private static void writeWav(File file, byte[] pcm) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is the 36 header bytes that follow plus
        // the data. For example, 48000 bytes of PCM give 48036.
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 16000 Hz, a byte rate of 32000, a
        // block align of 2 and 16 bits per sample.
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        // The data chunk size equals the PCM length that is written after the header.
        h.put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(h.array());
            out.write(pcm);
        }
    }

    // ── Save ─────────────────────────────────────────────────────────────────

    private void saveLast() {
        // A tap during an upload is ignored.
        if (isSaving) return;
        File file = new File(getFilesDir(), WAV_NAME);
        // A header alone (44 bytes) holds no audio, so it counts as no recording.
        if (!file.exists() || file.length() <= 44) {
            binding.tvStatus.setText("Нет записи для сохранения");
            return;
        }
        // The flag is set before the enqueue and cleared on the main thread in both outcomes.
        isSaving = true;
        binding.tvStatus.setText("Отправка…");
        // The URL is the server address, which has no trailing slash, plus the upload path. The
        // body is created from the file and sent as audio/wav.
        Request request = new Request.Builder()
                .url(PrefsHelper.INSTANCE.getServerUrl(this) + "/api/voicelog/upload?source=mic")
                // A missing token is answered with 401, which leads to sign-in.
                .addHeader("Authorization", "Bearer " + PrefsHelper.INSTANCE.getAuthToken(this))
                .post(RequestBody.Companion.create(file, MediaType.Companion.get("audio/wav")))
                .build();

        // Both callbacks run on an OkHttp thread and move UI work to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // onFailure covers cases where no response arrived, such as a lost connection or a
                // timeout, but not HTTP error codes.
                runOnUiThread(() -> {
                    isSaving = false;
                    binding.tvStatus.setText("Ошибка сети. Попробуйте позже.");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, because string() does network I/O;
                // only the code and the text are handed to the UI.
                ResponseBody okBody = response.body();
                String text = okBody != null ? okBody.string() : "";
                runOnUiThread(() -> onSaveResponse(response.code(), text));
            }
        });
    }

    private void onSaveResponse(int code, String responseText) {
        isSaving = false;
        // A 401 means the token was refused, and navigateToLogin removes it.
        if (code == 401) {
            navigateToLogin();
            return;
        }
        // Any other code outside 200–299 is shown with its number, for example "Ошибка сервера
        // (500)".
        if (code < 200 || code >= 300) {
            binding.tvStatus.setText("Ошибка сервера (" + code + ")");
            return;
        }
        try {
            // optString gives "" when the field is missing, so a reply of {} shows the prefix
            // alone. A reply that is not JSON throws and shows the parse error.
            String text = new JSONObject(responseText).optString("text", "");
            binding.tvStatus.setText("Сохранено: " + text);
        } catch (Exception e) {
            binding.tvStatus.setText("Ошибка разбора ответа");
        }
    }

    void navigateToLogin() {
        // The session is cleared and this screen is finished, so Back doesn't return here.
        PrefsHelper.INSTANCE.logout(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
