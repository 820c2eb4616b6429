/*
 * An empty class with no fields or methods; only its type is available.
 */
package com.selviren.mobile.sdk.webview.controller.state

internal class ComponentState
