// Stand-in for the Yandex sign-in SDK's login type (the registry here serves only the SDK's 2.1.0).
package com.yandex.authsdk.internal.strategy

enum class LoginType { NATIVE }
