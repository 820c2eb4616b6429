/*
 * Every component has a parent slot. The extensions build a plain event, build an error event that
 * carries the message as errorMessage, or log an event to logcat tagged with the component's own
 * class name.
 */
package com.selviren.mobile.sdk.webview.di

import com.selviren.mobile.sdk.core.analytics.events.AnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.events.AnalyticsLogger
import com.selviren.mobile.sdk.core.analytics.events.ErrorEvents

internal interface SdkComponent {
    var parentComponent: SdkComponent?
}

internal fun SdkComponent.createEvent(name: String) = AnalyticsEvent(name)

internal fun SdkComponent.createErrorEvent(name: String, message: String) = ErrorEvents.create(this, name, message)

internal fun SdkComponent.logEvent(event: AnalyticsEvent) = AnalyticsLogger.logEvent(this, event)
