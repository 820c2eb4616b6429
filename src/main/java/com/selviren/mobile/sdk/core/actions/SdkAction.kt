/*
 * Four plain enum values with no data or behaviour; their ordinals follow the declared order.
 */
package com.selviren.mobile.sdk.core.actions

/**
 * The actions a caller guards with KlarnaPaymentsSDK.throwIfNotInitialized.
 */
internal enum class SdkAction {
    Initialize,
    Load,
    Authorize,
    Finalize
}
