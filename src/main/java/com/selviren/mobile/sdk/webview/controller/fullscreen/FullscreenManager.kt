/*
 * Sits between a ComponentController and its message queue. Every outgoing message goes through
 * dispatchMessage, which appends it and then drains the list from the front while the controller
 * has completed its handshake and has a queue. A call with null therefore only retries the drain
 * after either condition changes. requestUpdate remembers its last request so getRequestState can
 * tell whether it is still held or has gone out.
 */
package com.selviren.mobile.sdk.webview.controller.fullscreen

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.webview.WebViewRole
import com.selviren.mobile.sdk.core.webview.setScale
import com.selviren.mobile.sdk.webview.controller.ComponentController
import com.selviren.mobile.sdk.webview.controller.PageContext

/**
 * Keeps the page context and the outgoing messages, which are held while the controller is
 * suspended and sent in order once it is not.
 */
internal class FullscreenManager(private val controller: ComponentController) {

    enum class RequestState { HELD, SENT }

    private var pageContext = PageContext()

    private val outgoing = mutableListOf<WebViewMessage>()

    private var updateRequest: WebViewMessage? = null

    fun setPageContext(context: PageContext) {
        pageContext = context
    }

    fun isSeparateFullscreenShowing(): Boolean = pageContext.separateFullscreenShowing

    /**
     * A fullscreen may show only after the handshake and only while the page reports no separate
     * fullscreen showing.
     */
    fun canShowFullscreen(): Boolean = controller.isHandshakeComplete() && !isSeparateFullscreenShowing()

    fun isSenderAllowed(sender: String): Boolean = controller.isComponentRegistered(sender)

    fun canHandleMessage(message: WebViewMessage): Boolean =
        message.receiver == controller.getComponentName() && isSenderAllowed(message.sender)

    fun isSuspended(): Boolean = !controller.isHandshakeComplete() || !controller.hasMessageQueue()

    fun dispatchMessage(message: WebViewMessage?) {
        message?.let { outgoing.add(it) }
        // Example: two messages held before the handshake stay in the list. Once the handshake is
        // complete and a queue exists, the next call sends both in order, then any message it was
        // given.
        while (!isSuspended() && outgoing.isNotEmpty()) {
            controller.sendToMessageQueue(outgoing.removeAt(0))
        }
    }

    fun hasActiveMessages(): Boolean = outgoing.isNotEmpty()

    fun requestUpdate(originMessageId: String?) {
        // The receiver is empty, so the message addresses every target except the native sender,
        // and the origin id becomes an empty string when null.
        val request = WebViewMessage("requestUpdate", controller.getNativeSender(), "", originMessageId.orEmpty(), emptyMap())
        updateRequest = request
        dispatchMessage(request)
    }

    fun getRequestState(): RequestState? =
        updateRequest?.let { request -> if (outgoing.any { it === request }) RequestState.HELD else RequestState.SENT }

    /**
     * Returns the number of messages still held, not a status code.
     */
    fun getPendingStatus(): Int = outgoing.size

    fun setViewScale(scale: Float) {
        // Scales every web view except the fullscreen one. It does nothing once the weak reference
        // has been cleared.
        controller.getWebViewStateRef().get()?.getWrappers()
            ?.filter { it.role != WebViewRole.FULLSCREEN }
            ?.forEach { it.getWebView().setScale(scale) }
    }
}
