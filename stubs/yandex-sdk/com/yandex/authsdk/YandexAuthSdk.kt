// Stand-in for the Yandex sign-in SDK 3.x (the registry here serves only 2.1.0, which has no
// result contract), under the SDK's names that LoginActivity uses. It starts no real sign-in: the
// contract asks for the Yandex app with an action of its own, and the result Intent that comes back
// decides the outcome.
package com.yandex.authsdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.yandex.authsdk.internal.strategy.LoginType

/** SDK options. */
class YandexAuthOptions(val context: Context)

/** Login request. */
class YandexAuthLoginOptions(val loginType: LoginType)

/** OAuth token. */
class YandexAuthToken(val value: String)

/** Login result. */
sealed class YandexAuthResult {
    class Success(val token: YandexAuthToken) : YandexAuthResult()
    class Failure(val exception: Exception) : YandexAuthResult()
    object Cancelled : YandexAuthResult()
}

class YandexAuthSdkContract(val options: YandexAuthOptions) :
    ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
    override fun createIntent(context: Context, input: YandexAuthLoginOptions): Intent =
        Intent(ACTION_AUTHORIZE).putExtra(EXTRA_LOGIN_TYPE, input.loginType.name)

    override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult {
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        return when {
            resultCode == Activity.RESULT_OK && !token.isNullOrBlank() -> YandexAuthResult.Success(YandexAuthToken(token))
            resultCode == Activity.RESULT_CANCELED -> YandexAuthResult.Cancelled
            else -> YandexAuthResult.Failure(Exception("Yandex sign-in failed (result $resultCode)"))
        }
    }

    companion object {
        const val ACTION_AUTHORIZE = "com.yandex.auth.AUTHORIZE"
        const val EXTRA_LOGIN_TYPE = "com.yandex.auth.LOGIN_TYPE"
        const val EXTRA_TOKEN = "com.yandex.auth.TOKEN"
    }
}
