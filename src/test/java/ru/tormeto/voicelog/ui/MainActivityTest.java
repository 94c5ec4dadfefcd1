/*
 * Tests recording, trimming and upload in MainActivity, with the microphone replaced by a
 * synthetic source. feed() installs a source of fixed-magnitude samples with alternating sign,
 * loud first and then quiet, and counts every sample read, so record() can wait until a known
 * amount has been consumed before it stops. The upload test decodes the WAV bytes the mock server
 * received. Other tests cover automatic threshold calibration, the microphone permission flow,
 * save errors, and navigation or sign-out on start.
 */
package ru.tormeto.voicelog.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

import ru.tormeto.voicelog.util.PrefsHelper;

public class MainActivityTest extends AppTest {
    /**
     * Written on the recording thread and read by the test thread, hence atomic; it is per
     * instance, so it starts at 0 in each test.
     */
    private final AtomicInteger samplesRead = new AtomicInteger();

    @After
    public void clearSource() {
        // The audio source is static in the shadow; clearing it keeps one test's source out of the
        // next.
        ShadowAudioRecord.clearSource();
    }

    /** Feeds ±loud for the first loudSamples, then ±quiet; counts the samples read. */
    private void feed(int loudSamples, short loud, short quiet) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int size, boolean blocking) {
                // The loud/quiet boundary is decided by the total position across calls, not by
                // the index within one buffer.
                int start = samplesRead.get();
                for (int i = 0; i < size; i++) {
                    short v = start + i < loudSamples ? loud : quiet;
                    // The sign alternates by index within the buffer, so the magnitude stays
                    // constant even though the sign pattern restarts on each read.
                    a[off + i] = (short) (i % 2 == 0 ? v : -v);
                }
                samplesRead.addAndGet(size);
                return size;
            }
        });
    }

    private static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static String nextStarted() {
        return shadowApp().getNextStartedActivity().getComponent().getClassName();
    }

    private MainActivity start() {
        shadowApp().grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Records in manual mode (threshold 500) until total samples were read, then stops. */
    private void record(MainActivity a, int total) throws InterruptedException {
        // commit() writes synchronously, so manual mode and the 500 threshold are in place before
        // the click starts recording.
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putBoolean("manual_silence_threshold_enabled", true)
                .putInt("silence_threshold", 500).commit();
        a.binding.btnRecord.performClick();
        assertEquals(View.VISIBLE, a.binding.recordingRing.getVisibility());
        // Stopping only after total samples have been read fixes how much input the recorder saw.
        await(() -> samplesRead.get() >= total);
        a.binding.btnRecord.performClick();
        assertEquals(View.GONE, a.binding.recordingRing.getVisibility());
    }

    private String status(MainActivity a) {
        return a.binding.tvStatus.getText().toString();
    }

    @Test
    public void recordKeepsOnlyLoudPartAndSaveUploadsIt() throws Exception {
        feed(8000, (short) 1000, (short) 100);
        MainActivity a = start();
        // 24000 samples are read: 8000 at magnitude 1000, above 500, and 16000 at 100, below it.
        // At 16000 Hz, the 8000 kept samples make 0.5 s, which the status shows.
        record(a, 24000);
        assertTrue(status(a), status(a).contains("0.5"));

        reply(200, "{\"id\":1,\"text\":\"привет\",\"durationSec\":0.5}");
        a.binding.btnSaveLast.performClick();
        RecordedRequest r = request();
        assertEquals("/api/voicelog/upload?source=mic", r.getPath());
        // t0 is the token the tests start signed in with.
        assertEquals("Bearer t0", r.getHeader("Authorization"));
        assertTrue(r.getHeader("Content-Type").startsWith("audio/wav"));
        ByteBuffer wav = ByteBuffer.wrap(r.getBody().readByteArray())
                .order(ByteOrder.LITTLE_ENDIAN);
        // 44-byte header plus 8000 16-bit samples, which is 16000 bytes, so only the loud part was
        // saved.
        assertEquals(44 + 16000, wav.limit());
        // In the standard WAV header, offset 24 holds the sample rate (16000 Hz) and offset 40 the
        // data chunk size (16000 bytes).
        assertEquals(16000, wav.getInt(24));
        assertEquals(16000, wav.getInt(40));
        // Every saved sample has magnitude 1000, so no quiet sample made it into the file.
        for (int i = 44; i < wav.limit(); i += 2) assertEquals(1000, Math.abs(wav.getShort(i)));
        await(() -> status(a).contains("привет"));
    }

    @Test
    public void autoModeCalibratesAboveTheNoise() throws Exception {
        // With loudSamples set to 0, every sample has magnitude 100.
        feed(0, (short) 0, (short) 100);
        MainActivity a = start();
        a.binding.btnRecord.performClick();
        // The manual preference is not set here, so the recorder runs in auto mode; a positive
        // stored value means calibration has happened.
        await(() -> PrefsHelper.INSTANCE.getCalibratedSilenceThreshold(app()) > 0);
        a.binding.btnRecord.performClick();
        // The calibrated threshold lands above the noise level of 100, which is why none of the
        // input is kept.
        assertTrue(PrefsHelper.INSTANCE.getCalibratedSilenceThreshold(app()) > 100);
        assertTrue(status(a), status(a).contains("0.0")); // the quiet input is all dropped
    }

    @Test
    public void permissionDeniedDoesNotRecordGrantedDoes() {
        shadowApp().denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.binding.btnRecord.performClick();
        // Without the permission, the first click requests it instead of recording.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, req.requestedPermissions[0]);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, a.binding.recordingRing.getVisibility());
        assertTrue(status(a).contains("разрешение"));

        a.binding.btnRecord.performClick(); // asks again; this time the user allows
        req = shadowOf(a).getLastRequestedPermission();
        // Granted in the shadow before the result is delivered, so the permission check at
        // recording start passes.
        shadowApp().grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, a.binding.recordingRing.getVisibility());
        // Stops the recording started by the grant.
        a.binding.btnRecord.performClick();
    }

    @Test
    public void saveErrors() throws Exception {
        MainActivity a = start();
        a.binding.btnSaveLast.performClick();
        // With no recording yet, save sends nothing and reports it in the status line.
        assertEquals(0, server.getRequestCount());
        assertTrue(status(a).contains("Нет записи"));

        // 3200 loud samples, then silence; reading 6400 keeps 3200 / 16000 = 0.2 s, enough to have
        // something to save.
        feed(3200, (short) 1000, (short) 0);
        record(a, 6400);
        reply(500, "");
        a.binding.btnSaveLast.performClick();
        // The server's status code appears in the status line.
        await(() -> status(a).contains("500"));

        reply(401, "");
        a.binding.btnSaveLast.performClick();
        // A 401 on upload signs out, finishes the activity and queues LoginActivity.
        await(a::isFinishing);
        assertFalse(PrefsHelper.INSTANCE.isLoggedIn(app()));
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void navigationButtonsAndSignedOutResume() {
        MainActivity a = start();
        View[] buttons = {a.binding.btnSettings, a.binding.btnHistory, a.binding.btnInsights,
                a.binding.btnSearch};
        Class<?>[] targets = {SettingsActivity.class, HistoryActivity.class, InsightsActivity.class,
                SearchActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].performClick();
            assertEquals(targets[i].getName(), nextStarted());
        }
        PrefsHelper.INSTANCE.logout(app());
        // A MainActivity created while signed out finishes during setup and starts LoginActivity.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }
}
