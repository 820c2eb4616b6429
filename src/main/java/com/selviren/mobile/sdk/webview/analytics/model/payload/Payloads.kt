/*
 * Turns values into the string maps that AnalyticsEvent.withPayload takes: a return URL under
 * returnUrl, and a fullscreen configuration's cancelable flag as the text true or false.
 */
package com.selviren.mobile.sdk.webview.analytics.model.payload

import com.selviren.mobile.sdk.webview.controller.fullscreen.FullscreenConfiguration

internal object ReturnUrlPayload {
    fun create(url: String): Map<String, String> = mapOf("returnUrl" to url)
}

internal object FullscreenConfigurationPayload {
    fun create(configuration: FullscreenConfiguration): Map<String, String> =
        mapOf("cancelable" to configuration.cancelable.toString())
}
