/*
 * Reads and writes the app's settings in the default shared preferences, the same store that a
 * preference screen writes to, so values set there are seen here. Being signed in means having a
 * non-blank token, and logout removes only that key. Every write uses apply, which updates memory
 * at once and writes to disk later.
 */
package ru.tormeto.voicelog.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** Настройки приложения: токен, адрес сервера, порог тишины. Хранятся в общих настройках экрана Settings. */
object PrefsHelper {
    private const val KEY_AUTH_TOKEN = "auth_token"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_MANUAL_THRESHOLD = "manual_silence_threshold_enabled"
    private const val KEY_THRESHOLD = "silence_threshold"
    private const val KEY_CALIBRATED_THRESHOLD = "calibrated_silence_threshold"
    /**
     * This address is used until a server URL is saved.
     */
    private const val DEFAULT_SERVER_URL = "https://backend.example"
    /**
     * This is the manual threshold used when none has been saved.
     */
    private const val DEFAULT_THRESHOLD = 500

    private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getAuthToken(context: Context): String? = prefs(context).getString(KEY_AUTH_TOKEN, null)

    fun setAuthToken(context: Context, token: String) = prefs(context).edit().putString(KEY_AUTH_TOKEN, token).apply()

    /**
     * An empty or whitespace-only token counts as signed out.
     */
    fun isLoggedIn(context: Context): Boolean = !getAuthToken(context).isNullOrBlank()

    fun logout(context: Context) = prefs(context).edit().remove(KEY_AUTH_TOKEN).apply()

    /** Без завершающего слэша: пути дописываются прямо к нему. */
    fun getServerUrl(context: Context): String =
        (prefs(context).getString(KEY_SERVER_URL, null) ?: DEFAULT_SERVER_URL).trimEnd('/')

    /**
     * This is false by default, so recordings calibrate unless the user turns on the manual
     * threshold.
     */
    fun isManualSilenceThresholdEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_MANUAL_THRESHOLD, false)

    fun getManualSilenceThreshold(context: Context): Int = prefs(context).getInt(KEY_THRESHOLD, DEFAULT_THRESHOLD)

    /** 0 — ещё не откалиброван. */
    fun getCalibratedSilenceThreshold(context: Context): Int = prefs(context).getInt(KEY_CALIBRATED_THRESHOLD, 0)

    /**
     * It is called from the recording thread with the measured value.
     */
    fun setCalibratedSilenceThreshold(context: Context, threshold: Int) =
        prefs(context).edit().putInt(KEY_CALIBRATED_THRESHOLD, threshold).apply()
}
