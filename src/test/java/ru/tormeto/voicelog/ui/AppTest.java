/*
 * Base class for Robolectric tests of the screens. Before each test it starts a MockWebServer,
 * points the server_url preference at it, stores a token so that the app starts signed in, and
 * resets ShadowCredentialManager.idToken. After each test it shuts the server down. reply queues
 * responses in order, request takes the next recorded request, and await runs the main looper
 * until a condition holds or 5 s pass. OkHttp answers on its own threads and posts to the main
 * looper, so tests wait this way before asserting on the UI.
 */
package ru.tormeto.voicelog.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.tormeto.voicelog.stubs.ShadowCredentialManager;
import ru.tormeto.voicelog.util.PrefsHelper;

/** Shared setup: a MockWebServer that the server_url setting points at, and a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MockWebServer server;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        // commit writes synchronously, so the setting is in place before the test opens an
        // activity.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("server_url", server.url("/").toString()).commit();
        PrefsHelper.INSTANCE.setAuthToken(app(), "t0");
        ShadowCredentialManager.idToken = null;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected void reply(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    /** The next request the app sent, waiting for it up to 5 s. */
    protected RecordedRequest request() throws InterruptedException {
        // A one-element array holds the result, because the lambda can only capture effectively
        // final locals.
        RecordedRequest[] r = new RecordedRequest[1];
        await(() -> {
            try {
                // Short polls let await run the looper between tries; null means nothing has
                // arrived yet.
                return (r[0] = server.takeRequest(10, TimeUnit.MILLISECONDS)) != null;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return r[0];
    }

    /** Runs the main looper until the condition holds (OkHttp answers on its own threads). */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // This runs every task queued on the main looper, including the UI work that network
            // callbacks posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The test fails once 5000 ms have passed without the condition holding.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
