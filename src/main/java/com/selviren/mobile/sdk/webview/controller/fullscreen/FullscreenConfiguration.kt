/*
 * Carries whether the fullscreen dialog may be cancelled; SeparateFullscreenController passes it
 * to Dialog.setCancelable.
 */
package com.selviren.mobile.sdk.webview.controller.fullscreen

internal class FullscreenConfiguration(val cancelable: Boolean)
