/*
 * Screen where the user writes feedback and sends it to the server. Empty text is refused locally.
 * Sending runs in the activity's lifecycle scope, so it is cancelled if the screen is destroyed.
 * Success shows a confirmation and closes the screen when the alert is dismissed; failure
 * re-enables the button and shows the error.
 */
package com.selvivan.common.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.selvivan.R
import com.selvivan.databinding.FeedbackActivityBinding
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import kotlinx.coroutines.launch

class FeedbackActivity : BaseActivity() {

    private lateinit var binding: FeedbackActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(FeedbackActivityBinding::inflate)
        binding.send.setOnClickListener { send() }
    }

    private fun send() {
        // Trimmed, so text made only of spaces counts as empty.
        val text = binding.feedbackText.text.toString().trim()
        if (text.isEmpty()) {
            alert(msg(R.string.feedback_empty))
            return
        }
        // Disabled while sending, so a double tap sends only once.
        binding.send.isEnabled = false
        lifecycleScope.launch {
            when (val result = apiAccess.sendFeedback(text)) {
                is ApiCallSuccess -> alert(msg(R.string.feedback_sent)) { finish() }
                is ApiCallFailure -> {
                    // Enabled again only on failure, because success ends the screen.
                    binding.send.isEnabled = true
                    alert(msg(R.string.feedback_failed, result.errorAsString))
                }
            }
        }
    }

    companion object {
        fun show(context: Context) = context.startActivity(Intent(context, FeedbackActivity::class.java))
    }
}
