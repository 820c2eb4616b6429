/*
 * Holds the integration and resource endpoint that a component is configured with, plus one
 * ComponentState created per options instance and returned by getState.
 */
package com.selviren.mobile.sdk.webview.controller

import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint
import com.selviren.mobile.sdk.webview.Integration
import com.selviren.mobile.sdk.webview.controller.state.ComponentState

internal class ComponentOptions(
    private val integration: Integration,
    private val resourceEndpoint: KlarnaResourceEndpoint
) {
    private val state = ComponentState()

    fun getIntegration() = integration

    fun getState() = state

    fun getResourceEndpoint() = resourceEndpoint
}
