/*
 * A process-wide singleton created eagerly in its companion. initialize only records the parent
 * component, holding it strongly, and a later call replaces it.
 */
package com.selviren.mobile.sdk.core.io.assets.controller

import com.selviren.mobile.sdk.webview.di.SdkComponent

/**
 * The code names no asset, so this holds none; it keeps the component it reports to.
 */
internal class AssetsController private constructor() : SdkComponent {

    override var parentComponent: SdkComponent? = null

    fun initialize(parentComponent: SdkComponent?) {
        this.parentComponent = parentComponent
    }

    companion object {
        val instance = AssetsController()
    }
}
