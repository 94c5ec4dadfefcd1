/*
 * Signs the user in through a server page shown in a WebView, with JavaScript on and an AuthBridge
 * object exposed to the page under BRIDGE_NAME. The page calls onAuthSuccess with a token from its
 * JavaScript thread, and the call is posted to the main thread. completeAuth stores a non-blank
 * token and replaces the whole task with the main screen. The pageLoaded flag, set when a page
 * finishes loading, both hides the loading overlay and gates the sign-in check that runResumeCheck
 * asks the page to run. handleBackPress steps back through the WebView's history before it closes
 * the screen.
 */
package ru.tormeto.voicelog.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.text.StringsKt;

import ru.tormeto.voicelog.databinding.ActivityTelegramAuthBinding;
import ru.tormeto.voicelog.util.PrefsHelper;

/** Вход через Telegram: страница сервера с виджетом передаёт токен через JS-мост. */
public final class TelegramAuthActivity extends AppCompatActivity {

    /** Имя JS-моста, под которым страница сервера видит приложение. */
    static final String BRIDGE_NAME = "AuthBridge";

    ActivityTelegramAuthBinding binding;
    /**
     * It is written by onPageFinished and read by runResumeCheck, and both run on the main thread.
     */
    private boolean pageLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTelegramAuthBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        WebView webView = binding.webViewTelegramAuth;
        webView.getSettings().setJavaScriptEnabled(true);
        // DOM storage is on so that page scripts using localStorage or sessionStorage can work.
        webView.getSettings().setDomStorageEnabled(true);
        // The page sees only the bridge's methods that are annotated with @JavascriptInterface.
        webView.addJavascriptInterface(new AuthBridge(this), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The overlay covers the page until its first load has finished.
                pageLoaded = true;
                binding.telegramAuthLoadingOverlay.setVisibility(View.GONE);
            }
        });
        // The callback is bound to this activity's lifecycle and added enabled, so it replaces the
        // default Back handling while the screen is shown.
        OnBackPressedDispatcherKt.addCallback(getOnBackPressedDispatcher(), this, true, new ValueFunctionImpl(this, 1));
        // The server address has no trailing slash, so the path is appended directly.
        webView.loadUrl(PrefsHelper.INSTANCE.getServerUrl(this) + "/voicelog/auth/telegram");
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from the Telegram app the page is asked to check its sign-in again.
        binding.webViewTelegramAuth.post(new WebViewTask(this, 1, binding.webViewTelegramAuth));
    }

    /**
     * Before the page has loaded there is nothing to ask. The typeof guard makes the script do
     * nothing on a page without checkAuth.
     */
    static void runResumeCheck(TelegramAuthActivity activity, WebView webView) {
        if (activity.pageLoaded) {
            webView.evaluateJavascript("if (typeof checkAuth === 'function') checkAuth();", null);
        }
    }

    /**
     * The method returns Unit because it serves as a Kotlin function value for the back callback.
     */
    static Unit handleBackPress(TelegramAuthActivity activity, OnBackPressedCallback callback) {
        WebView webView = activity.binding.webViewTelegramAuth;
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            activity.finish();
        }
        return Unit.INSTANCE;
    }

    /** JS-мост: страница вызывает onAuthSuccess(token) после входа. */
    public static final class AuthBridge {
        final TelegramAuthActivity activity;

        AuthBridge(TelegramAuthActivity activity) {
            this.activity = activity;
        }

        /**
         * The annotation is what makes this method callable from page JavaScript.
         */
        @JavascriptInterface
        public void onAuthSuccess(String token) {
            // Called on the WebView's JS thread; the work is moved to the main thread.
            activity.runOnUiThread(new WebViewTask(activity, 2, token));
        }

        static void completeAuth(TelegramAuthActivity activity, String token) {
            // A null or blank token is ignored, and the sign-in screen stays open.
            if (token == null || StringsKt.isBlank(token)) return;
            PrefsHelper.INSTANCE.setAuthToken(activity, token);
            Intent intent = new Intent(activity, MainActivity.class);
            // CLEAR_TASK with NEW_TASK empties the task, so Back from the main screen cannot
            // return to the sign-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
