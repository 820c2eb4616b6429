/*
 * Walks the payments SDK's initialization guard through invalidate, initialize and invalidate
 * again. Before initialization, throwIfNotInitialized throws IllegalStateException and logs
 * performingMethodBeforeSdkInitialized under the SDK's tag. After initializing with the
 * Robolectric application, it returns normally.
 */
package com.selviren.mobile.sdk.payments

import com.selviren.mobile.sdk.core.actions.SdkAction

import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class KlarnaPaymentsSDKTest {

    @Test
    fun guardThrowsAndLogsUntilInitializeAndAgainAfterInvalidate() {
        KlarnaPaymentsSDK.invalidate()
        assertThrows(IllegalStateException::class.java) { KlarnaPaymentsSDK.throwIfNotInitialized(SdkAction.Load) }
        assertTrue(ShadowLog.getLogsForTag("KlarnaPaymentsSDK").any { "performingMethodBeforeSdkInitialized" in it.msg })

        KlarnaPaymentsSDK.initialize(RuntimeEnvironment.getApplication())
        // No assertion wraps this call; returning without throwing is the check.
        KlarnaPaymentsSDK.throwIfNotInitialized(SdkAction.Authorize)

        KlarnaPaymentsSDK.invalidate()
        assertThrows(IllegalStateException::class.java) { KlarnaPaymentsSDK.throwIfNotInitialized(SdkAction.Finalize) }
    }
}
