/*
 * Tracks with one process-wide flag whether initialization has run. initialize sets it once after
 * trying to set up assets, and invalidate clears it. throwIfNotInitialized checks the flag before
 * an action proceeds.
 */
package com.selviren.mobile.sdk.payments

import android.app.Application

import com.selviren.mobile.sdk.core.actions.SdkAction
import com.selviren.mobile.sdk.core.analytics.events.AnalyticsLogger
import com.selviren.mobile.sdk.core.analytics.events.ErrorEvents
import com.selviren.mobile.sdk.core.io.assets.controller.AssetsController
import com.selviren.mobile.sdk.core.log.SdkLogger

/**
 * Entry point for SDK initialization.
 */
@Deprecated("KlarnaPaymentsSDK no longer needed. The SDK is automatically initialized when the KlarnaPaymentView is created from 2.0.0 and above.")
object KlarnaPaymentsSDK {

    /**
     * Starts false, so any guarded action fails until initialize runs.
     */
    private var sdkInitialized: Boolean = false

    /**
     * Initialize the KlarnaPaymentsSDK.
     *
     * @param app the [Application] using the SDK.
     */
    @JvmStatic
    @Deprecated("When using KlarnaPaymentView there is no need to initialize the SDK anymore.")
    fun initialize(app: Application) {
        // Repeat calls do nothing until invalidate clears the flag.
        if (!sdkInitialized) {
            // Initialize the assets; a failure is only logged
            try {
                AssetsController.instance.initialize(null)
            } catch (e: Throwable) {
                SdkLogger.logError(this, "Failed to initialize assets, error: ${e.message}")
            }
            // Set after the catch, so a failed asset setup still counts as initialized and later
            // calls skip it.
            sdkInitialized = true
        }
    }

    internal fun invalidate() {
        // Mark the SDK as not initialized.
        sdkInitialized = false
    }

    internal fun throwIfNotInitialized(action: SdkAction) {
        if (!sdkInitialized) {
            val errorEvent = ErrorEvents.create(
                null,
                "performingMethodBeforeSdkInitialized",
                "Trying to perform action $action before KlarnaPaymentsSDK is initialized"
            )
            AnalyticsLogger.logEvent(this, errorEvent)
            // error() throws IllegalStateException; the analytics event is logged first, so the
            // failure is recorded even though the caller gets an exception.
            error("KlarnaPaymentsSDK has not been initialized. Make sure you call KlarnaPaymentsSDK.initialized before proceeding.")
        }
    }
}
