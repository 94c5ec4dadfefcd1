// Stand-in for the Yandex sign-in SDK's login type (the real SDK is not served by any registry here).
package Z1

enum class d_2 { NATIVE }
