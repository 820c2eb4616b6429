/*
 * Moves the web view stored under webViewId into a full-screen dialog and keeps handles to that
 * dialog. show returns false when the storage no longer holds the id; otherwise it detaches the
 * view from any parent, wraps it in a FrameLayout and shows the dialog. onClosed dismisses the
 * dialog, clears the active flag and sends a fullscreenClosed message carrying the URL through the
 * controller. The other methods look up the web view in storage on every call, so they do nothing
 * once the id is removed.
 */
package com.selviren.mobile.sdk.webview.controller.fullscreen

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.webview.WebViewStorage
import com.selviren.mobile.sdk.core.webview.setScale
import com.selviren.mobile.sdk.webview.controller.ComponentController
import com.selviren.mobile.sdk.webview.di.SdkComponent
import com.selviren.mobile.sdk.webview.util.WeakReferenceDelegate

/**
 * Shows the stored fullscreen web view in a dialog of its own. The dialog is dismissed when its
 * web view is taken out of it.
 */
internal class SeparateFullscreenController(
    private val controller: ComponentController,
    private val webViewId: Int
) : SdkComponent {

    /**
     * The parent is held weakly, so this controller does not keep its parent alive.
     */
    override var parentComponent: SdkComponent? by WeakReferenceDelegate<SdkComponent>()

    private var dialog: Dialog? = null

    /**
     * This differs from isShowing: it stays true from show until onClosed, even if the dialog was
     * dismissed by back or by removing the view.
     */
    private var active = false

    fun getWebViewId() = webViewId

    private fun getWebView() = WebViewStorage.getInstance().getWrapper(webViewId)?.getWebView()

    fun show(context: Context, configuration: FullscreenConfiguration): Boolean {
        val webView = getWebView() ?: return false
        val fullscreenDialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        (webView.parent as? ViewGroup)?.removeView(webView)
        val container = FrameLayout(context)
        container.addView(webView)
        container.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) = Unit

            // Removing the web view from the container dismisses the dialog, but active stays true
            // until onClosed.
            override fun onChildViewRemoved(parent: View?, child: View?) = fullscreenDialog.dismiss()
        })
        fullscreenDialog.setContentView(container)
        // When cancelable, the back button can dismiss the dialog.
        fullscreenDialog.setCancelable(configuration.cancelable)
        fullscreenDialog.show()
        dialog = fullscreenDialog
        active = true
        return true
    }

    fun isShowing(): Boolean = dialog?.isShowing == true

    fun isActive(): Boolean = active

    fun loadHtml(html: String, url: String) {
        // url serves as the base for relative links, and no history URL is given.
        getWebView()?.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null)
    }

    fun setScale(scale: Float) {
        getWebView()?.setScale(scale)
    }

    /**
     * The bounds become the web view's padding, now or on its next frame.
     */
    fun updateBounds(top: Int, right: Int, bottom: Int, left: Int, immediateUpdate: Boolean) {
        // The parameters run top, right, bottom, left, but setPadding takes left, top, right,
        // bottom; the runnable reorders them.
        val webView = getWebView() ?: return
        val update = Runnable { webView.setPadding(left, top, right, bottom) }
        // Otherwise the padding is applied on the next animation frame.
        if (immediateUpdate) update.run() else webView.postOnAnimation(update)
    }

    fun onClosed(url: String) {
        dialog?.dismiss()
        dialog = null
        active = false
        controller.dispatchMessage(
            WebViewMessage("fullscreenClosed", controller.getNativeSender(), "", "", mapOf("url" to url))
        )
    }
}
