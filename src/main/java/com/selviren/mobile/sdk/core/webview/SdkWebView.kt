/*
 * A WebView that turns JavaScript on when it is built and keeps the Integration it was made with.
 * The file also names the two web view roles and adds a View extension that sets both scale axes
 * together.
 */
package com.selviren.mobile.sdk.core.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebView

import com.selviren.mobile.sdk.webview.Integration

@SuppressLint("SetJavaScriptEnabled")
internal class SdkWebView(context: Context, val integration: Integration?) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
    }
}

internal enum class WebViewRole {
    PRIMARY,
    FULLSCREEN
}

internal fun View.setScale(scale: Float) {
    scaleX = scale
    scaleY = scale
}
