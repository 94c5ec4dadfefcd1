package ru.tormeto.voicelog.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.gson.Gson
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdkContract
import com.yandex.authsdk.internal.strategy.LoginType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.tormeto.voicelog.R
import ru.tormeto.voicelog.util.PrefsHelper

class LoginActivity : AppCompatActivity() {

    /**
     * A single client serves both token exchanges, so they share its connection pool.
     */
    private val okHttpClient = OkHttpClient()
    private val gson = Gson()

    // Yandex native auth launcher
    private lateinit var yandexAuthLauncher: ActivityResultLauncher<YandexAuthLoginOptions>
    /**
     * Only initYandexAuth sets this flag. While it is false, startYandexNativeAuth goes straight
     * to the browser and never touches the lateinit launcher, which may be unassigned.
     */
    private var yandexNativeAuthAvailable = false

    companion object {
        private const val TAG = "VoiceLogAuth"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize Yandex native auth launcher
        initYandexAuth()

        // A stored token skips the login UI entirely, and navigateToMain finishes this activity.
        if (PrefsHelper.isLoggedIn(this)) {
            navigateToMain()
            return
        }

        setContentView(R.layout.activity_login)
        handleDeepLink(intent)

        // Each button gets its own LoginClickListener holding this activity and a distinct
        // integer. The ?. skips wiring when the layout has no such view.
        findViewById<Button>(R.id.btnTelegram)?.setOnClickListener(LoginClickListener(0, this))

        findViewById<Button>(R.id.btnGoogle)?.setOnClickListener(LoginClickListener(1, this))

        findViewById<Button>(R.id.btnYandex)?.setOnClickListener(LoginClickListener(2, this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * Initialize Yandex native OAuth SDK.
     * Disables native auth if the SDK fails to initialize.
     */
    private fun initYandexAuth() {
        try {
            // If YandexAuthOptions or the registration throws, the catch leaves native Yandex
            // disabled and only the browser path remains.
            val config = YandexAuthOptions(this)
            yandexAuthLauncher = registerForActivityResult(
                YandexAuthSdkContract(config), ResultCallback(this, 0) as ActivityResultCallback<YandexAuthResult>
            )
            yandexNativeAuthAvailable = true
        } catch (e: Exception) {
            yandexNativeAuthAvailable = false
            Log.w(TAG, "Yandex auth init failed, browser fallback only: ${e.message}")
        }
    }

    // === Google Native Auth via Credential Manager ===

    fun startGoogleNativeAuth() {
        // The coroutine runs on lifecycleScope's main dispatcher, so the suspend getCredential
        // call can show its UI and is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                // With authorized-account filtering off, any Google account on the device can be
                // offered. Auto-select lets a single eligible account sign in without a chooser.
                val googleIdOption = GetGoogleIdOption.Builder()
                    .setServerClientId(getString(R.string.google_server_client_id))
                    .setFilterByAuthorizedAccounts(false)
                    .setAutoSelectEnabled(true)
                    .build()

                val request = GetCredentialRequest(
                    credentialOptions = listOf(googleIdOption)
                )

                val credentialManager = CredentialManager.create(this@LoginActivity)
                val result = credentialManager.getCredential(this@LoginActivity, request)

                handleGoogleSignInResult(result)
            } catch (e: GetCredentialCancellationException) {
                Log.d(TAG, "Google sign-in cancelled by user")
                // User cancelled — do nothing
            } catch (e: NoCredentialException) {
                Log.w(TAG, "No Google credentials available, fallback to browser")
                openAuthUrl("/oauth2/authorization/google?redirect=/voicelog/auth/complete")
            } catch (e: Exception) {
                Log.w(TAG, "Google native auth failed: ${e.message}, fallback to browser")
                // Fallback to browser OAuth
                openAuthUrl("/oauth2/authorization/google?redirect=/voicelog/auth/complete")
            }
        }
    }

    private fun handleGoogleSignInResult(result: GetCredentialResponse) {
        val credential = result.credential

        // Only a Google ID token credential carries an idToken. Any other credential type is
        // routed to browser OAuth.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            val idToken = googleIdTokenCredential.idToken
            sendGoogleTokenToServer(idToken)
        } else {
            Log.w(TAG, "Unexpected credential type: ${credential.type}")
            openAuthUrl("/oauth2/authorization/google?redirect=/voicelog/auth/complete")
        }
    }

    private fun sendGoogleTokenToServer(idToken: String) {
        // The blocking execute() call needs the IO dispatcher, which is why every UI effect is
        // posted back with runOnUiThread.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Produces a body such as {"idToken":"eyJ..."}.
                val json = gson.toJson(mapOf("idToken" to idToken))
                val requestBody = json.toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("${PrefsHelper.getServerUrl(this@LoginActivity)}/api/voicelog/auth/google-native")
                    .post(requestBody)
                    .build()

                val response = okHttpClient.newCall(request).execute()
                // A missing body becomes an empty string. On a 2xx reply, an empty body makes
                // fromJson return null and the cast throw, which lands in the catch below.
                val body = response.body?.string() ?: ""

                if (response.isSuccessful) {
                    @Suppress("UNCHECKED_CAST")
                    val data = gson.fromJson(body, Map::class.java) as Map<String, Any>
                    // as? yields null for an absent or non-string value. For example, {"token": 5}
                    // parses to a Double, so it takes the empty-token branch just like a blank
                    // string.
                    val token = data["token"] as? String
                    if (!token.isNullOrBlank()) {
                        PrefsHelper.setAuthToken(this@LoginActivity, token)
                        // Codes 0, 1 and 2 mark the saved, empty-token and HTTP-error outcomes
                        // here. The Yandex exchange uses 3, 4 and 5 for the same cases.
                        runOnUiThread(LoginTask(this@LoginActivity, 0))
                    } else {
                        Log.w(TAG, "Empty token from server")
                        runOnUiThread(LoginTask(this@LoginActivity, 1))
                    }
                } else {
                    Log.w(TAG, "Server error: $body")
                    runOnUiThread(LoginTask(this@LoginActivity, 2))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send Google token to server", e)
                runOnUiThread(LoginErrorTask(this@LoginActivity, e, 0))
            }
        }
    }

    // === Yandex Native Auth via OAuth SDK ===

    fun startYandexNativeAuth() {
        // A failed SDK init means the lateinit launcher was never assigned, so this check must
        // come before any use of it.
        if (!yandexNativeAuthAvailable) {
            // SDK not initialized, use browser fallback
            openAuthUrl("/oauth2/authorization/yandex?redirect=/voicelog/auth/complete")
            return
        }

        // An exception thrown while launching falls back to browser OAuth, the same as a failed
        // init.
        try {
            val request = YandexAuthLoginOptions(LoginType.NATIVE)
            yandexAuthLauncher.launch(request)
        } catch (e: Exception) {
            Log.w(TAG, "Yandex native auth launch failed: ${e.message}, fallback to browser")
            openAuthUrl("/oauth2/authorization/yandex?redirect=/voicelog/auth/complete")
        }
    }

    fun onYandexAuthResult(result: YandexAuthResult) {
        // Failure falls back to the browser while Cancelled does nothing, matching how the Google
        // flow treats cancellation.
        when (result) {
            is YandexAuthResult.Success -> {
                val oauthToken = result.token.value
                sendYandexTokenToServer(oauthToken)
            }
            is YandexAuthResult.Failure -> {
                Log.w(TAG, "Yandex native auth failed: ${result.exception.message}, fallback to browser")
                // Fallback to browser OAuth
                openAuthUrl("/oauth2/authorization/yandex?redirect=/voicelog/auth/complete")
            }
            is YandexAuthResult.Cancelled -> {
                Log.d(TAG, "Yandex auth cancelled")
                // User cancelled — do nothing
            }
        }
    }

    private fun sendYandexTokenToServer(oauthToken: String) {
        // Works the same as the Google exchange, except the body key is oauthToken, the endpoint
        // is yandex-native, and the exception path passes 1 to LoginErrorTask instead of 0.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val json = gson.toJson(mapOf("oauthToken" to oauthToken))
                val requestBody = json.toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url("${PrefsHelper.getServerUrl(this@LoginActivity)}/api/voicelog/auth/yandex-native")
                    .post(requestBody)
                    .build()

                val response = okHttpClient.newCall(request).execute()
                val body = response.body?.string() ?: ""

                if (response.isSuccessful) {
                    @Suppress("UNCHECKED_CAST")
                    val data = gson.fromJson(body, Map::class.java) as Map<String, Any>
                    val token = data["token"] as? String
                    if (!token.isNullOrBlank()) {
                        PrefsHelper.setAuthToken(this@LoginActivity, token)
                        runOnUiThread(LoginTask(this@LoginActivity, 3))
                    } else {
                        Log.w(TAG, "Empty token from server")
                        runOnUiThread(LoginTask(this@LoginActivity, 4))
                    }
                } else {
                    Log.w(TAG, "Server error: $body")
                    runOnUiThread(LoginTask(this@LoginActivity, 5))
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send Yandex token to server", e)
                runOnUiThread(LoginErrorTask(this@LoginActivity, e, 1))
            }
        }
    }

    // === Error handlers ===

    fun showAuthError() {
        showError("Ошибка авторизации")
    }

    fun showServerError() {
        showError("Ошибка сервера")
    }

    /**
     * If the exception message is null, the string template prints the literal text null.
     */
    fun showNetworkError(e: Exception) {
        showError("Ошибка сети: ${e.message}")
    }

    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Shows the toast first, then moves to MainActivity and ends this screen.
     */
    fun onAuthSuccess() {
        Toast.makeText(this, "Авторизация успешна!", Toast.LENGTH_SHORT).show()
        navigateToMain()
    }

    // === Telegram widget ===

    fun startTelegramWidgetAuth() {
        // No result is requested from TelegramAuthActivity, and this activity stays on the back
        // stack beneath it.
        val intent = Intent(this, TelegramAuthActivity::class.java)
        startActivity(intent)
    }

    // === Browser fallback ===

    private fun openAuthUrl(path: String) {
        // The server base URL is prefixed verbatim to a path that already carries the redirect
        // query. A base ending in a slash therefore yields a double slash.
        val url = "${PrefsHelper.getServerUrl(this)}$path"
        val colorSchemeParams = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(getColor(R.color.background))
            .setNavigationBarColor(getColor(R.color.background))
            .build()
        // Uses the dark scheme, the app background colour for the toolbar and navigation bar, and
        // shows the page title.
        val customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(colorSchemeParams)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setShowTitle(true)
            .build()
        customTabsIntent.launchUrl(this, Uri.parse(url))
    }

    // === Deep link handler ===

    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.data
        if (data != null && data.scheme == "voicelog" && data.host == "auth") {
            val token = data.getQueryParameter("token")
            if (!token.isNullOrBlank()) {
                PrefsHelper.setAuthToken(this, token)
                Toast.makeText(this, "Авторизация успешна!", Toast.LENGTH_SHORT).show()
                navigateToMain()
            }
        }
    }

    // === Navigation ===

    private fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the existing task, so Back from MainActivity exits
        // instead of returning to login. finish() ends this instance explicitly as well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
