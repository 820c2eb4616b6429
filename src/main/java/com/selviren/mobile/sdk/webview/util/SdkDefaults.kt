/*
 * Returns OwnedWebView as the default integration.
 */
package com.selviren.mobile.sdk.webview.util

import com.selviren.mobile.sdk.webview.Integration

internal object SdkDefaults {
    fun getDefaultIntegration(): Integration = Integration.OwnedWebView
}
