/*
 * Turns HTML into styled text in legacy mode, which separates block elements with blank lines.
 */
package com.selvivan.common

import android.text.Spanned
import androidx.core.text.HtmlCompat

object HtmlParser {
    fun parse(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
