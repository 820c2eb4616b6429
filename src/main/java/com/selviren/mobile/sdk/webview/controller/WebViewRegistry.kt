/*
 * Tracks the web views a component can present on in two lists of weak references, owned and
 * unowned, plus one primary web view that receives loadUrl calls. Context lookups read only the
 * first entry of a list, so a cleared first reference gives null even when later entries are
 * alive. The has methods count entries whether or not they are cleared. The list getters return
 * the stored lists themselves, so changes made through them change the registry.
 */
package com.selviren.mobile.sdk.webview.controller

import android.content.Context

import com.selviren.mobile.sdk.core.webview.WebViewWrapper

import java.lang.ref.WeakReference
import java.net.URL

internal class WebViewRegistry(
    ownedWebViews: MutableList<WeakReference<WebViewWrapper>> = mutableListOf(),
    unownedWebViews: MutableList<WeakReference<WebViewWrapper>> = mutableListOf(),
    primaryWebView: WeakReference<WebViewWrapper>? = null
) {

    private var ownedWebViews = ownedWebViews
    private var primaryWebView = primaryWebView

    private var unownedWebViews = unownedWebViews

    fun getPrimaryWebView() = primaryWebView

    fun hasOwnedWebViews(): Boolean {
        return ownedWebViews.isNotEmpty()
    }

    fun hasUnownedWebViews(): Boolean {
        return unownedWebViews.isNotEmpty()
    }

    fun getOwnedContext(): Context? {
        return if (ownedWebViews.size > 0) ownedWebViews[0].get()?.getWebView()?.context else null
    }

    fun getUnownedContext(): Context? {
        return if (unownedWebViews.size > 0) unownedWebViews[0].get()?.getWebView()?.context else null
    }

    fun addOwnedWebView(wrapper: WebViewWrapper) {
        ownedWebViews.add(WeakReference(wrapper))
    }

    fun addUnownedWebView(wrapper: WebViewWrapper) {
        unownedWebViews.add(WeakReference(wrapper))
    }


    /**
     * Does nothing until setPrimaryWebView has stored a reference whose wrapper and web view are
     * still present.
     */
    fun loadUrl(url: String) {
       primaryWebView?.get()?.getWebView()?.loadUrl(url)
    }

    fun loadUrl(url: URL) {
        primaryWebView?.get()?.getWebView()?.loadUrl(url.toString())
    }

    fun setPrimaryWebView(webView: WeakReference<WebViewWrapper>?) {
        primaryWebView = webView
    }

    fun setOwnedWebViews(webViews: MutableList<WeakReference<WebViewWrapper>>) {
        ownedWebViews = webViews
    }

    fun getOwnedWebViews(): MutableList<WeakReference<WebViewWrapper>> {
        return ownedWebViews
    }

    fun setUnownedWebViews(webViews: MutableList<WeakReference<WebViewWrapper>>) {
        unownedWebViews = webViews
    }

    fun getUnownedWebViews(): MutableList<WeakReference<WebViewWrapper>> {
        return unownedWebViews
    }


}
