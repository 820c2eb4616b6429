/*
 * Builds named events with string params and writes them to logcat. withPayload and withMessage
 * add to the same mutable map and return the event, so calls can be chained. ErrorEvents starts an
 * event with an errorMessage param, and AnalyticsLogger prints the name and params under the
 * source's class name.
 */
package com.selviren.mobile.sdk.core.analytics.events

import android.util.Log

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.webview.di.SdkComponent

/**
 * A named event and the string values it carries; the with* calls add to the values.
 */
internal class AnalyticsEvent(val name: String, val params: MutableMap<String, String> = mutableMapOf()) {

    fun withPayload(payload: Map<String, String>): AnalyticsEvent {
        // putAll overwrites existing keys, so a later payload wins over an earlier one.
        params.putAll(payload)
        return this
    }

    /**
     * Records a message's routing fields but not its params.
     */
    fun withMessage(message: WebViewMessage): AnalyticsEvent = withPayload(
        mapOf(
            "action" to message.action,
            "sender" to message.sender,
            "receiver" to message.receiver,
            "messageId" to message.messageId
        )
    )
}

internal object ErrorEvents {

    fun create(component: SdkComponent?, name: String, message: String): AnalyticsEvent =
        AnalyticsEvent(name, mutableMapOf("errorMessage" to message))
}

/**
 * Writes each event to logcat under the source's class name.
 */
internal object AnalyticsLogger {

    fun logEvent(source: Any, event: AnalyticsEvent) {
        // Prints the name and then the map's text, for example returnUrlSet {returnUrl=...}.
        Log.i(source.javaClass.simpleName, "${event.name} ${event.params}")
    }
}
