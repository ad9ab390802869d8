/*
 * Login screen: sends the typed username and password through apiAccess.login in the activity's
 * lifecycle scope. On success it stores the returned login data in preferences, shows a toast and
 * closes. On failure it shows the error text under the form. The button stays disabled while a
 * request runs, so only one login is in flight at a time.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.selvivan.R
import com.selvivan.databinding.LoginActivityBinding
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    private lateinit var binding: LoginActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(LoginActivityBinding::inflate)
        binding.login.setOnClickListener { login() }
    }

    private fun login() {
        // Clears the previous attempt's error before the new request.
        binding.error.isVisible = false
        binding.login.isEnabled = false
        lifecycleScope.launch {
            // The username is trimmed, but the password is passed exactly as typed.
            when (val result = apiAccess.login(binding.username.text.toString().trim(), binding.password.text.toString())) {
                is ApiCallSuccess -> {
                    preferences.setLoginData(result.value)
                    showToast(msg(R.string.login_successful))
                    finish()
                }
                is ApiCallFailure -> {
                    // Enabled again only on failure, because success ends the screen.
                    binding.login.isEnabled = true
                    binding.error.text = result.errorAsString
                    binding.error.isVisible = true
                }
            }
        }
    }

    companion object {
        fun show(context: Context) = context.startActivity(Intent(context, LoginActivity::class.java))
    }
}
