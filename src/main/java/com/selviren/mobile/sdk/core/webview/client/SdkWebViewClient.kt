/*
 * Intercepts each navigation whose URL starts with the controller's return URL. It hands the URL
 * to handleDeepLink and reports it handled, so the web view does not load it. Any other URL loads
 * normally, and so does every URL while no return URL is set.
 */
package com.selviren.mobile.sdk.core.webview.client

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import com.selviren.mobile.sdk.webview.controller.ComponentController

/**
 * A navigation to the controller's return URL goes to the deep-link path and is not loaded.
 * WebView's request form of shouldOverrideUrlLoading falls back to this one.
 */
internal class SdkWebViewClient(
    private val controller: ComponentController,
    private val wrapper: WebViewWrapper,
    private val context: Context
) : WebViewClient() {

    @Deprecated("Kept: the request form of this method calls it")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val returnUrl = controller.getReturnUrl() ?: return false
        // This is a prefix match, so the return URL with a path or query appended is caught as
        // well.
        if (!url.startsWith(returnUrl)) {
            return false
        }
        controller.handleDeepLink(Uri.parse(url))
        return true
    }
}
