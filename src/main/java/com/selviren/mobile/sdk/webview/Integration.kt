/*
 * Two singleton cases, so a when expression over them can be exhaustive. SdkDefaults returns
 * OwnedWebView.
 */
package com.selviren.mobile.sdk.webview

/**
 * Whether the SDK's web views are its own or the host app's.
 */
internal sealed class Integration {
    object OwnedWebView : Integration()
    object UnownedWebView : Integration()
}
