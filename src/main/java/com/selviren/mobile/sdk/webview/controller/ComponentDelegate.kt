/*
 * Splits a delegate's work into a test, canHandleMessage, and an action, handleMessage. The action
 * receives the ComponentController to act through.
 */
package com.selviren.mobile.sdk.webview.controller

import com.selviren.mobile.sdk.core.communication.WebViewMessage

/**
 * Handles the received messages it accepts; callers hand delegates in through addDelegate.
 */
internal interface ComponentDelegate {
    fun canHandleMessage(message: WebViewMessage): Boolean

    fun handleMessage(message: WebViewMessage, controller: ComponentController)
}
