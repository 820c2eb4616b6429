/*
 * Lets any object log an error to logcat tagged with its own simple class name.
 */
package com.selviren.mobile.sdk.webview.log

import com.selviren.mobile.sdk.core.log.SdkLogger

internal fun Any.logError(message: String) = SdkLogger.logError(this, message)
