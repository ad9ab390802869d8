/*
 * Shows HTML text in a WebView: it wraps the text and optional CSS in a page with zero body margin
 * and a sans-serif font, and sends every link the user follows to an outside app instead of
 * loading it in the view.
 */
package com.selvivan.common.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

object StyledTextUtil {

    fun initWebViewWithText(text: String?, css: String?, webView: WebView, baseUrl: String?, activity: Activity) {
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returns true so the WebView itself never navigates; the link opens through an
                // ACTION_VIEW intent.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }
        }
        // Null text or CSS become empty strings, so the page always loads.
        val html = "<html><head><style>body { margin: 0; font-family: sans-serif; } ${css ?: ""}</style></head>" +
                "<body>${text ?: ""}</body></html>"
        // baseUrl is used to resolve relative links and image paths in the text.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
    }
}
