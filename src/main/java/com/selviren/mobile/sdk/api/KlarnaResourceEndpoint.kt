/*
 * A single-value enum whose only choice is DEFAULT.
 */
package com.selviren.mobile.sdk.api

internal enum class KlarnaResourceEndpoint {
    DEFAULT
}
