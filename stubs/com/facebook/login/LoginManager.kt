// Plain stand-in for the Facebook login SDK's LoginManager (com.facebook.android:facebook-login needs an app id
// and Facebook's servers). It signs in nobody: there is only the sign-out.
package com.facebook.login

class LoginManager private constructor() {

    /**
     * This stub's logOut does nothing; Facebook's clears the current access token and profile.
     */
    fun logOut() {
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
