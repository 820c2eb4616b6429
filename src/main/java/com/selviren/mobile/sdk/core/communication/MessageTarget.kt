/*
 * The endpoint that MessageQueueController delivers to. The controller ignores the Boolean that
 * handleReceivedMessage returns.
 */
package com.selviren.mobile.sdk.core.communication

internal interface MessageTarget {
    fun getComponentName(): String

    fun handleReceivedMessage(message: WebViewMessage): Boolean
}
