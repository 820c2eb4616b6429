/*
 * Reports a deep link by dispatching a deepLink message from the native sender with an empty
 * receiver and no message id, carrying the full URI text under the uri param.
 */
package com.selviren.mobile.sdk.webview.controller.handlers

import android.net.Uri

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.webview.controller.ComponentController

internal class UriHandler(private val controller: ComponentController) {

    fun handleDeepLink(uri: Uri) {
        controller.dispatchMessage(
            WebViewMessage("deepLink", controller.getNativeSender(), "", "", mapOf("uri" to uri.toString()))
        )
    }
}
