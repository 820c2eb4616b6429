/*
 * A mutable holder whose payload methods render its fields as strings. A null URL becomes an empty
 * string, and the flag becomes true or false.
 */
package com.selviren.mobile.sdk.webview.controller

/**
 * What the page reports: its URL and whether a separate fullscreen is showing.
 */
internal class PageContext(
    var url: String? = null,
    var separateFullscreenShowing: Boolean = false
) {
    fun getPayload(): Map<String, String> = mapOf("url" to url.orEmpty())

    fun getFullscreenPayload(): Map<String, String> =
        mapOf("separateFullscreenShowing" to separateFullscreenShowing.toString())
}
