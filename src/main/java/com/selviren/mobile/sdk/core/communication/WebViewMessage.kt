package com.selviren.mobile.sdk.core.communication

/**
 * A message on the bridge; an empty receiver addresses every target but the sender.
 */
internal data class WebViewMessage(
    val action: String,
    val sender: String,
    val receiver: String,
    val messageId: String,
    val params: Map<String, String>
)
