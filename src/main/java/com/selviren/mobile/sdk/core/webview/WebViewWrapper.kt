/*
 * Pairs a web view with its role and a destroyed flag that callers set. The flag starts false.
 */
package com.selviren.mobile.sdk.core.webview

import android.webkit.WebView

/**
 * Holds its web view strongly, with the role it plays.
 */
internal class WebViewWrapper(private val webView: WebView, val role: WebViewRole) {

    private var destroyed = false

    fun getWebView(): WebView = webView

    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }
}
