/*
 * Holds the event name returnUrlSet as a compile-time constant.
 */
package com.selviren.mobile.sdk.webview.analytics.events

internal object ReturnUrlEvent {
    const val RETURN_URL_SET = "returnUrlSet"
}
