// Stand-in for the Yandex sign-in SDK (the real SDK is not served by any registry here), under the
// names LoginActivity uses. It starts no real sign-in: the contract asks for the Yandex app with an
// action of its own, and the result Intent that comes back decides the outcome.
package X1

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/** SDK options. */
class d_2(val context: Context)

/** Login request. */
class b_2(val loginType: Z1.d_2)

/** OAuth token; [c] is its value. */
class j(val c: String)

/** Login result. */
sealed class h
class g(val a: j) : h()
class f_2(val a: Exception) : h()
object e_2 : h()

class i_2(val options: d_2) : ActivityResultContract<b_2, h>() {
    override fun createIntent(context: Context, input: b_2): Intent =
        Intent(ACTION_AUTHORIZE).putExtra(EXTRA_LOGIN_TYPE, input.loginType.name)

    override fun parseResult(resultCode: Int, intent: Intent?): h {
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        return when {
            resultCode == Activity.RESULT_OK && !token.isNullOrBlank() -> g(j(token))
            resultCode == Activity.RESULT_CANCELED -> e_2
            else -> f_2(Exception("Yandex sign-in failed (result $resultCode)"))
        }
    }

    companion object {
        const val ACTION_AUTHORIZE = "com.yandex.auth.AUTHORIZE"
        const val EXTRA_LOGIN_TYPE = "com.yandex.auth.LOGIN_TYPE"
        const val EXTRA_TOKEN = "com.yandex.auth.TOKEN"
    }
}
