package ru.tormeto.voicelog.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.yandex.authsdk.YandexAuthSdkContract;

import ru.tormeto.voicelog.R;
import ru.tormeto.voicelog.stubs.ShadowCredentialManager;
import ru.tormeto.voicelog.util.PrefsHelper;

public class LoginActivityTest extends AppTest {

    /**
     * Logging out before building makes the activity find no token, so it stays on the sign-in
     * buttons.
     */
    private LoginActivity signedOut() {
        PrefsHelper.INSTANCE.logout(app());
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void assertStarted(Activity a, Class<?> cls) throws InterruptedException {
        // The launch can come after a network round trip on another thread, so the helper peeks
        // until an intent appears, then consumes it with getNextStartedActivity.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(cls.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertBrowserFallback(Activity a, String provider) throws InterruptedException {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // Expected URL: server base plus /oauth2/authorization/{provider}, plus a fixed redirect
        // query.
        assertEquals(server.url("/oauth2/authorization/" + provider) + "?redirect=/voicelog/auth/complete", tab.getDataString());
    }

    @Test
    public void signedOutShowsTheThreeButtons() {
        LoginActivity a = signedOut();
        assertNotNull(a.findViewById(R.id.btnTelegram));
        assertNotNull(a.findViewById(R.id.btnGoogle));
        assertNotNull(a.findViewById(R.id.btnYandex));
    }

    @Test
    public void signedInOpensMain() throws Exception {
        // No logout here, so the token already present sends the activity straight to
        // MainActivity.
        assertStarted(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
    }

    @Test
    public void googleTokenIsExchangedForASession() throws Exception {
        // The id token the stubbed credential manager returns; the fallback test leaves it unset
        // and gets the browser path.
        ShadowCredentialManager.idToken = "g1";
        reply(200, "{\"token\":\"s1\"}");
        LoginActivity a = signedOut();
        a.findViewById(R.id.btnGoogle).performClick();
        // The exchange body carries the Google token under idToken.
        assertEquals("{\"idToken\":\"g1\"}", request().getBody().readUtf8());
        assertStarted(a, MainActivity.class);
        assertEquals("s1", PrefsHelper.INSTANCE.getAuthToken(app()));
    }

    @Test
    public void googleWithoutCredentialFallsBackToBrowser() throws Exception {
        LoginActivity a = signedOut();
        a.findViewById(R.id.btnGoogle).performClick();
        assertBrowserFallback(a, "google");
    }

    @Test
    public void emptyServerTokenShowsAuthErrorAndStaysSignedOut() throws Exception {
        ShadowCredentialManager.idToken = "g1";
        // An empty token in a 200 reply is treated as a failure, not as a session.
        reply(200, "{\"token\":\"\"}");
        LoginActivity a = signedOut();
        a.findViewById(R.id.btnGoogle).performClick();
        await(() -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PrefsHelper.INSTANCE.isLoggedIn(app()));
    }

    private LoginActivity yandexResult(int code, Intent data) {
        LoginActivity a = signedOut();
        a.findViewById(R.id.btnYandex).performClick();
        // The Yandex button launches the SDK's authorize intent for a result.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(YandexAuthSdkContract.ACTION_AUTHORIZE, asked.intent.getAction());
        // Drains the same launch from the plain started-activity queue, so later checks see only
        // what follows the result.
        shadowOf(a).getNextStartedActivity();
        // Delivers the chosen result code and data back to the activity, as the SDK would.
        shadowOf(a).receiveResult(asked.intent, code, data);
        return a;
    }

    @Test
    public void yandexResults() throws Exception {
        reply(200, "{\"token\":\"s2\"}");
        LoginActivity ok = yandexResult(Activity.RESULT_OK, new Intent().putExtra(YandexAuthSdkContract.EXTRA_TOKEN, "y1"));
        // The Yandex token is posted under oauthToken.
        assertEquals("{\"oauthToken\":\"y1\"}", request().getBody().readUtf8());
        assertStarted(ok, MainActivity.class);
        assertEquals("s2", PrefsHelper.INSTANCE.getAuthToken(app()));

        LoginActivity cancelled = yandexResult(Activity.RESULT_CANCELED, null);
        // After the main looper drains, a cancelled result has started nothing; the count of 1 is
        // the exchange from the OK case.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(cancelled).getNextStartedActivity());
        assertEquals(1, server.getRequestCount());

        // A result code that is neither OK nor cancelled falls back to the browser.
        assertBrowserFallback(yandexResult(Activity.RESULT_FIRST_USER, null), "yandex");
    }

    @Test
    public void deepLinkSignsIn() throws Exception {
        PrefsHelper.INSTANCE.logout(app());
        // The session token arrives as the token query parameter of the link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("voicelog://auth?token=t1"));
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        assertStarted(a, MainActivity.class);
        assertEquals("t1", PrefsHelper.INSTANCE.getAuthToken(app()));
    }

    @Test
    public void telegramBridgeSignsIn() throws Exception {
        LoginActivity login = signedOut();
        login.findViewById(R.id.btnTelegram).performClick();
        assertStarted(login, TelegramAuthActivity.class);
        // Built by hand, because Robolectric records the started intent but does not launch it.
        TelegramAuthActivity a = Robolectric.buildActivity(TelegramAuthActivity.class).setup().get();
        WebView web = a.findViewById(R.id.webViewTelegramAuth);
        // The WebView loads the server's Telegram auth page.
        assertEquals(server.url("/voicelog/auth/telegram").toString(), shadowOf(web).getLastLoadedUrl());
        TelegramAuthActivity.AuthBridge bridge =
                (TelegramAuthActivity.AuthBridge) shadowOf(web).getJavascriptInterface("AuthBridge");
        // Calls the bridge as the page's JavaScript would, passing the session token straight in.
        bridge.onAuthSuccess("tg1");
        assertStarted(a, MainActivity.class);
        assertEquals("tg1", PrefsHelper.INSTANCE.getAuthToken(app()));
    }
}
