/*
 * Writes error messages to logcat at error level, tagged with the simple class name of the source
 * object.
 */
package com.selviren.mobile.sdk.core.log

import android.util.Log

/**
 * Logcat is the sink: no server is called.
 */
internal object SdkLogger {

    fun logError(source: Any, message: String) {
        Log.e(source.javaClass.simpleName, message)
    }
}
