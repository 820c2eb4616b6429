/*
 * Tracks web view wrappers in insertion order, and addWebView wraps and records in one step.
 * getWrappers returns the live list, so callers see later adds and removes.
 */
package com.selviren.mobile.sdk.core.webview

import android.webkit.WebView

internal class WebViewStateController {

    private val wrappers = mutableListOf<WebViewWrapper>()

    fun addWebView(webView: WebView, role: WebViewRole): WebViewWrapper =
        WebViewWrapper(webView, role).also { wrappers.add(it) }

    fun removeWrapper(wrapper: WebViewWrapper) {
        wrappers.remove(wrapper)
    }

    fun getWrappers(): List<WebViewWrapper> = wrappers
}
