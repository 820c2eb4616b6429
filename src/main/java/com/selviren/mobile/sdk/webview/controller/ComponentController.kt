/*
 * Acts as the native end of a web view message channel: it registers itself with a message queue
 * under the sender "Native", sends a handshake, and passes each received message to every delegate
 * that accepts it. Most public methods only forward to helpers it owns: a fullscreen manager, a
 * session handler, a URI handler, a key-value store and a registry of web views. The message queue
 * and the web view state controller are held through weak references. Every use tolerates a
 * cleared reference, and message queue calls log an error event instead. Fullscreen presentation
 * picks owned or unowned web views from the registry according to the configured integration, and
 * each opened fullscreen web view gets a new separate fullscreen controller.
 */
package com.selviren.mobile.sdk.webview.controller

import android.content.Context
import android.net.Uri
import android.view.ViewGroup

import com.selviren.mobile.sdk.core.communication.MessageQueueController
import com.selviren.mobile.sdk.core.communication.MessageTarget
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.webview.SdkWebView
import com.selviren.mobile.sdk.core.webview.WebViewRole
import com.selviren.mobile.sdk.core.webview.WebViewStateController
import com.selviren.mobile.sdk.core.webview.WebViewStorage
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import com.selviren.mobile.sdk.core.webview.client.SdkWebViewClient
import com.selviren.mobile.sdk.webview.Integration
import com.selviren.mobile.sdk.webview.analytics.events.ReturnUrlEvent
import com.selviren.mobile.sdk.webview.analytics.model.payload.FullscreenConfigurationPayload
import com.selviren.mobile.sdk.webview.analytics.model.payload.ReturnUrlPayload
import com.selviren.mobile.sdk.webview.controller.fullscreen.FullscreenConfiguration
import com.selviren.mobile.sdk.webview.controller.fullscreen.FullscreenManager
import com.selviren.mobile.sdk.webview.controller.fullscreen.SeparateFullscreenController
import com.selviren.mobile.sdk.webview.controller.handlers.SessionHandler
import com.selviren.mobile.sdk.webview.controller.handlers.UriHandler
import com.selviren.mobile.sdk.webview.controller.storage.KeyValueStore
import com.selviren.mobile.sdk.webview.di.SdkComponent
import com.selviren.mobile.sdk.webview.di.createErrorEvent
import com.selviren.mobile.sdk.webview.di.createEvent
import com.selviren.mobile.sdk.webview.di.logEvent
import com.selviren.mobile.sdk.webview.log.logError
import com.selviren.mobile.sdk.webview.util.SdkDefaults
import com.selviren.mobile.sdk.webview.util.WeakReferenceDelegate

import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

internal class ComponentController(
    messageQueueController: WeakReference<MessageQueueController>,
    webViewStateController: WeakReference<WebViewStateController>
) : MessageTarget, SdkComponent {

    /**
     * The list is shared by all instances, and getFeatureNames returns that same list object.
     */
    companion object {
        private val featureNames = listOf("experiments", "api-features")
        fun getFeatureNames(): List<String> = featureNames
    }

    /**
     * Written only through setReturnUrl, so a URL rejected by setValidatedReturnUrl leaves the
     * previous value in place.
     */
    private var returnUrl: String? = null

    /**
     * Replaced on every openFullscreen call. While it is null, loadHtml, scale and bounds updates
     * do nothing, and showSeparateFullscreen returns false.
     */
    private var fullscreen: SeparateFullscreenController? = null

    /**
     * Because this is a weak reference, the queue can be collected while this controller lives, so
     * every use reads get() and handles null.
     */
    private var messageQueueRef: WeakReference<MessageQueueController> = messageQueueController

    /**
     * Used both to register with the queue and as the sender of the handshake. The separate name
     * field holds the same text and is what getComponentName reports.
     */
    private val nativeSender: String = "Native"

    private val name: String = "Native"
    /**
     * Its payload is attached to most error events logged here. It is replaced through
     * setPageContext, which also updates the fullscreen manager.
     */
    private var pageContext: PageContext = PageContext()

    private val delegates: MutableList<ComponentDelegate> = mutableListOf()

    /**
     * Replaceable through setWebViewStateRef. showFullscreen and closeSeparateFullscreen read it
     * at call time, so swapping it affects only later fullscreen work.
     */
    private var webViewStateRef: WeakReference<WebViewStateController> = webViewStateController

    override var parentComponent: SdkComponent? by WeakReferenceDelegate<SdkComponent>()

    var componentOptions: ComponentOptions? = null

    private val fullscreenManager: FullscreenManager = FullscreenManager(this)
    private val sessionHandler: SessionHandler = SessionHandler(this)
    private val uriHandler: UriHandler = UriHandler(this)
    private val keyValueStore = KeyValueStore()
    private val webViewRegistry: WebViewRegistry = WebViewRegistry()

    /**
     * Kotlin runs property initializers and init blocks in textual order, so everything declared
     * above, including pageContext used by the error logging, is set before these calls.
     * Registration comes first so that the queue already knows this target as "Native" when the
     * handshake is sent.
     */
    init {
        registerWithMessageQueue()
        sendHandshake()
    }

    private fun registerWithMessageQueue() {
        val messageQueueController = messageQueueRef.get()
        if (messageQueueController != null) {
            messageQueueController.registerTarget(this, nativeSender)
        } else {
            logError("Message queue shouldn't be null")
            logEvent(createErrorEvent("missingMessageQueueController", "Message queue shouldn't be null").withPayload(pageContext.getPayload()))
        }
    }

    private fun isSeparateFullscreenShowing() = fullscreenManager.isSeparateFullscreenShowing()

    fun addOwnedWebView(wrapper: WebViewWrapper) {
        webViewRegistry.addOwnedWebView(wrapper)
    }

    fun addUnownedWebView(wrapper: WebViewWrapper) {
        webViewRegistry.addUnownedWebView(wrapper)
    }

    fun loadUrl(url: String) {
        webViewRegistry.loadUrl(url)
    }


    /**
     * Makes the given wrapper the target of loadUrl and replaces any earlier fullscreen controller
     * with one bound to webViewId, which is the id WebViewStorage returned in showFullscreen.
     */
    fun openFullscreen(wrapper: WebViewWrapper, webViewId: Int) {
        webViewRegistry.setPrimaryWebView(WeakReference(wrapper))
        val separateFullscreen = SeparateFullscreenController(this, webViewId)
        fullscreen = separateFullscreen
        separateFullscreen.parentComponent = this
    }


    fun loadUrl(url: URL) {
        webViewRegistry.loadUrl(url)
    }

    /**
     * Without an open fullscreen, the HTML is dropped without any log.
     */
    fun loadHtml(htmlSnippet: String, url: String) {
        fullscreen?.loadHtml(htmlSnippet, url)
    }



    private fun sendHandshake() {
        // The handshake carries only its action and sender. The empty strings and the empty map
        // fill the remaining message fields.
        val handshakeMessage = WebViewMessage("handshake", nativeSender, "", "", emptyMap())
        sendToMessageQueue(handshakeMessage)
    }


    internal fun createWebViewClient(webViewWrapper: WebViewWrapper, webViewContext: Context): SdkWebViewClient = SdkWebViewClient(
        this,
        webViewWrapper,
        webViewContext
    )

    fun setWebViewStateRef(ref: WeakReference<WebViewStateController>) {
        webViewStateRef = ref
    }

    fun getNativeSender(): String = nativeSender
    fun getSessionId() = sessionHandler.getSessionId()
    fun getReturnUrl(): String? = returnUrl


    fun isSenderAllowed(message: WebViewMessage) = fullscreenManager.isSenderAllowed(message.sender)

    fun dispatchMessage(message: WebViewMessage? = null) = fullscreenManager.dispatchMessage(message)

    /**
     * Hands this controller to the queue along with the message. If the queue is gone, the message
     * is not queued and is attached to the error event instead.
     */
    fun sendToMessageQueue(message: WebViewMessage) {
        val messageQueueController = messageQueueRef.get()
        if (messageQueueController != null) {
            messageQueueController.sendMessage(message, this)
        } else {
            logError("Message queue shouldn't be null")
            logEvent(createErrorEvent(
                "missingMessageQueueController",
                "Message queue shouldn't be null"
            ).withPayload(pageContext.getPayload()).withMessage(
                message
            )
            )
        }
    }

    fun isComponentRegistered(component: String): Boolean {
        // A cleared queue reference gives the same false as an unregistered component.
        return messageQueueRef.get()?.isComponentRegistered(component) ?: false
    }


    fun getWebViewStateRef() = webViewStateRef

    fun isHandshakeComplete(): Boolean = sessionHandler.isHandshakeComplete()
    fun hasMessageQueue(): Boolean {
        return messageQueueRef.get() != null
    }

    fun canShowFullscreen(): Boolean = fullscreenManager.canShowFullscreen()

    fun hasActiveMessages(): Boolean = fullscreenManager.hasActiveMessages()

    fun isSuspended(): Boolean = fullscreenManager.isSuspended()

    fun getRequestState() = fullscreenManager.getRequestState()

    fun getPendingStatus() = fullscreenManager.getPendingStatus()


    fun canHandleMessage(message: WebViewMessage): Boolean = fullscreenManager.canHandleMessage(message)

    internal fun requestUpdate(originMessageId: String?) {
        fullscreenManager.requestUpdate(originMessageId)
    }


    fun updateSession(sessionId: String?) {
        sessionHandler.updateSession(sessionId)
    }

    fun sendSessionMessage(webViewMessage: WebViewMessage) {
        sessionHandler.sendSessionMessage(webViewMessage)
    }


    fun resetSession() {
        sessionHandler.resetSession()
    }


    override fun getComponentName(): String {
        return name
    }


    internal fun handleDeepLink(uri: Uri) {
        uriHandler.handleDeepLink(uri)
    }

    internal fun setReturnUrl(returnURL: String?) {
        returnUrl = returnURL
    }

    @Throws(MalformedURLException::class)
    internal fun setValidatedReturnUrl(returnURL: String) {
        if (!returnURL.contains("://")) {
            logEvent(createErrorEvent(
                "invalidReturnUrl",
                "URL must contain \"://\""
            ).withPayload(ReturnUrlPayload.create(returnURL))
            )
            throw MalformedURLException("Invalid return url '$returnURL'. It must contain \"://\"")
        }
        logEvent(createEvent(
            ReturnUrlEvent.RETURN_URL_SET
        ).withPayload(
            ReturnUrlPayload.create(returnURL)
        )
        )
        setReturnUrl(returnURL)
    }


    /**
     * map visits every delegate without stopping early, so every delegate that accepts the message
     * handles it. Suppose delegates A, B and C exist and only B and C accept: both run, and the
     * fold gives true. If none accept, the message is logged as unhandled and false is returned.
     */
    override fun handleReceivedMessage(message: WebViewMessage): Boolean {
        val actionHandled = delegates.map action@{ delegate ->
            if (!delegate.canHandleMessage(message)) {
                return@action false
            }
            delegate.handleMessage(message, this)
            return@action true
        }.fold(false) { acc, handled ->
            acc || handled
        }
        if (!actionHandled) {
            logError("Unhandled message with action ${message.action}")
            logEvent(createErrorEvent(
                "failedToFindHandlerForAction",
                "Unhandled message with action ${message.action}"
            ).withMessage(message)
            )
        }
        return actionHandled
    }


    /**
     * Duplicates are not filtered, so a delegate added twice handles each accepted message twice.
     */
    fun addDelegate(delegate: ComponentDelegate) {
        delegates.add(delegate)

        if (delegate is SdkComponent) {
            delegate.parentComponent = this
        }
    }


    /**
     * Returns true only when an existing fullscreen controller reports it was shown. If the
     * registry has entries for the integration's list but the first entry's web view is gone,
     * context is null and the method returns false without logging.
     */
    internal fun showSeparateFullscreen(fullscreenConfiguration: FullscreenConfiguration): Boolean {
        // Falls back to the default integration when no options are set.
        val targetIntegrationMode = componentOptions?.getIntegration() ?: SdkDefaults.getDefaultIntegration()
        // A missing integration is treated like an integration on unowned web views.
        val (hasWebViewToPresentOn, context) = when (targetIntegrationMode) {
            is Integration.UnownedWebView, null -> Pair(webViewRegistry.hasUnownedWebViews(), webViewRegistry.getUnownedContext())
            is Integration.OwnedWebView -> Pair(webViewRegistry.hasOwnedWebViews(), webViewRegistry.getOwnedContext())
            else -> Pair(false, null)
        }
        if (!hasWebViewToPresentOn) {
            logEvent(createErrorEvent(
                "failedToShowSeparateFullscreen",
                "Missing parent web view to show separate fullscreen dialog from"
            ).withPayload(pageContext.getPayload()).withPayload(FullscreenConfigurationPayload.create(fullscreenConfiguration))
            )
            return false
        }
        var shown = false
        if (context != null) {
            // This only logs. Showing still goes ahead below whenever the fullscreen controller
            // itself reports that it is not showing, even if the manager reports a separate
            // fullscreen.
            if (isSeparateFullscreenShowing() || (fullscreen?.isShowing() == true)) {
                logEvent(createErrorEvent(
                    "tryingToShowSeparateFullscreenTwice",
                    "Tried to show a separate fullscreen while another one is already showing"
                ).withPayload(pageContext.getPayload()).withPayload(pageContext.getFullscreenPayload())
                )
            }
            // A null fullscreen makes this comparison false (null == false), so nothing is shown.
            if (fullscreen?.isShowing() == false) {
                shown = fullscreen?.show(context, fullscreenConfiguration) ?: false
            }
        }
        return shown
    }


    /**
     * Builds a new fullscreen web view on the context chosen for the integration. It registers the
     * view with the state controller in the FULLSCREEN role, gives it a client, stores its
     * wrapper, and opens a fullscreen controller for it. If the state reference is cleared, the
     * new view stays unattached.
     */
    internal fun showFullscreen() {
        val targetIntegrationMode = componentOptions?.getIntegration() ?: SdkDefaults.getDefaultIntegration()
        val (hasWebViewToPresentOn, context) = when (targetIntegrationMode) {
            is Integration.UnownedWebView, null -> Pair(webViewRegistry.hasUnownedWebViews(), webViewRegistry.getUnownedContext())
            is Integration.OwnedWebView -> Pair(webViewRegistry.hasOwnedWebViews(), webViewRegistry.getOwnedContext())
            else -> Pair(false, null)
        }
        if (!hasWebViewToPresentOn) {
            logEvent(createErrorEvent(
                "failedToShowSeparateFullscreen",
                "Missing parent web view to show separate fullscreen dialog from"
            ).withPayload(pageContext.getPayload())
            )
            return
        } else if (context != null) {
            val fullscreenWebView = SdkWebView(context, componentOptions?.getIntegration())
            try {
                val fullscreenWebViewWrapper = webViewStateRef.get()?.addWebView(fullscreenWebView, WebViewRole.FULLSCREEN)
                fullscreenWebViewWrapper?.let {
                    fullscreenWebView.webViewClient = createWebViewClient(it, context)
                    // The id that WebViewStorage returns is the one closeSeparateFullscreen later
                    // uses to find and remove this wrapper.
                    openFullscreen(it, WebViewStorage.getInstance().addWrapper(it))
                }
            } catch (e: Throwable) {
                // Failures while preparing the fullscreen web view are ignored.
            }
        }
    }


    /**
     * Tears down the current fullscreen web view. It marks the wrapper destroyed, removes it from
     * the state controller and storage, detaches it from its parent and destroys it. It then calls
     * showFullscreen to build a replacement. Nothing is torn down if the stored wrapper is no
     * longer found by its id.
     */
    fun closeSeparateFullscreen(url: String) {
        fullscreen?.let {
            val fullscreenIdentifier = it.getWebViewId()
            val fullscreenWebViewWrapper = WebViewStorage.getInstance().getWrapper(fullscreenIdentifier)
            fullscreenWebViewWrapper?.let { webViewWrapper ->
                webViewWrapper.setDestroyed(true)
                webViewStateRef.get()?.removeWrapper(webViewWrapper)
                WebViewStorage.getInstance().removeWrapper(fullscreenIdentifier)
                val webView = webViewWrapper.getWebView()
                val parentContainer = webView?.parent as? ViewGroup
                parentContainer?.removeView(webView)
                webView?.removeAllViews()
                webView?.destroy()
                // On success, this replaces the fullscreen field through openFullscreen.
                showFullscreen()
            }
        }
        // Runs on whatever fullscreen holds at this point. When the rebuild above succeeded, that
        // is the newly created controller.
        fullscreen?.onClosed(url)
    }

    fun isSeparateFullscreenActive(): Boolean {
        return fullscreen?.isActive() ?: false
    }

    internal fun setPageContext(pc: PageContext) {
        pageContext = pc
        fullscreenManager.setPageContext(pageContext)
    }

    fun getStoredValue(key: String): String? {
        return keyValueStore.getValue(key)
    }


    fun getStoredValueOrDefault(key: String, default: String?): String? {
        return keyValueStore.getValueOrDefault(key, default)
    }

    internal fun setFullscreenScale(scale: Float) {
        fullscreen?.setScale(scale)
    }

    internal fun setViewScale(scale: Float) {
        fullscreenManager.setViewScale(scale)
    }

    internal fun updateFullscreenBounds(
        top: Int,
        right: Int,
        bottom: Int,
        left: Int,
        immediateUpdate: Boolean
    ) {
        // The values follow the top, right, bottom, left order. Without an open fullscreen, the
        // call does nothing.
        fullscreen?.updateBounds(top, right, bottom, left, immediateUpdate)
    }


}
