/*
 * Screen for editing the server address kept in preferences. It fills the field from the stored
 * value on first creation, refuses an empty entry, and on save stores the address with a trailing
 * slash, shows a toast and closes.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.selvivan.R
import com.selvivan.databinding.PreferencesActivityBinding
import com.selvivan.http.GMServerData

class PreferencesActivity : BaseActivity() {

    private lateinit var binding: PreferencesActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(PreferencesActivityBinding::inflate)
        // After a recreation the fields keep what the user typed.
        if (savedInstanceState == null) {
            binding.serverUrl.setText(preferences.serverData.baseUrl)
        }
        binding.save.setOnClickListener { save() }
    }

    private fun save() {
        // Trimmed, so an entry made only of spaces counts as empty.
        val url = binding.serverUrl.text.toString().trim()
        if (url.isEmpty()) {
            alert(msg(R.string.preferences_server_empty))
            return
        }
        // Paths are appended to the address, so it must end with a slash.
        preferences.serverData = GMServerData(if (url.endsWith("/")) url else "$url/")
        showToast(msg(R.string.preferences_saved))
        finish()
    }

    companion object {
        fun show(context: Context) = context.startActivity(Intent(context, PreferencesActivity::class.java))
    }
}
