/*
 * Vertically centred spinner with an optional text line, used for both loading and error display.
 * showLoading hides the text when it is null, showError hides the spinner and always shows the
 * text, and removeError goes back to a bare spinner.
 */
package com.selvivan.common.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.selvivan.databinding.LoadingViewBinding

class LoadingView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val binding = LoadingViewBinding.inflate(LayoutInflater.from(context), this)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    fun showLoading(text: String?) {
        binding.loadingSpinner.visibility = VISIBLE
        binding.loadingText.text = text
        binding.loadingText.visibility = if (text == null) GONE else VISIBLE
    }

    fun showError(text: String) {
        binding.loadingSpinner.visibility = GONE
        binding.loadingText.text = text
        binding.loadingText.visibility = VISIBLE
    }

    fun removeError() = showLoading(null)

    fun showTextAtBottom() {
        // Nothing here restores the centred gravity, so the bottom placement lasts for the life of
        // the view.
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }
}
