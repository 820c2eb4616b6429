/*
 * Drives ComponentController under Robolectric with a real MessageQueueController and
 * WebViewStateController, which the controller reaches only through weak references while the
 * test's fields keep them alive. WebSide plays the page's end of the queue and records what the
 * controller sends, so most tests register it and then read its received list. Results are read
 * from what the controller leaves behind: delivered messages, web view properties, shown dialogs
 * and log lines under its tag. Across the tests, messages and requests wait until updateSession
 * starts a session.
 */
package com.selviren.mobile.sdk.webview.controller

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebView

import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint
import com.selviren.mobile.sdk.core.communication.MessageQueueController
import com.selviren.mobile.sdk.core.communication.MessageTarget
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.webview.SdkWebView
import com.selviren.mobile.sdk.core.webview.WebViewRole
import com.selviren.mobile.sdk.core.webview.WebViewStateController
import com.selviren.mobile.sdk.webview.Integration
import com.selviren.mobile.sdk.webview.controller.fullscreen.FullscreenConfiguration
import com.selviren.mobile.sdk.webview.controller.fullscreen.FullscreenManager.RequestState
import com.selviren.mobile.sdk.webview.controller.storage.KeyValueStore

import java.lang.ref.WeakReference
import java.net.MalformedURLException

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ComponentControllerTest {

    /** Stands in for the web page's side of the bridge, which the host provides. */
    private class WebSide : MessageTarget {
        val received = mutableListOf<WebViewMessage>()

        override fun getComponentName() = "Web"

        override fun handleReceivedMessage(message: WebViewMessage) = received.add(message)
    }

    private val queue = MessageQueueController()
    private val states = WebViewStateController()
    private val web = WebSide()
    /**
     * Lazy, so tests that touch no view never build an activity; setup() takes it through its
     * lifecycle to a resumed state.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    private fun newController() = ComponentController(WeakReference(queue), WeakReference(states))

    private fun errorLogged(name: String) = ShadowLog.getLogsForTag("ComponentController").any { name in it.msg }

    /**
     * Takes the newest fullscreen wrapper, so after a close it returns the replacement; with none
     * it throws NoSuchElementException.
     */
    private fun fullscreenWebView() = states.getWrappers().last { it.role == WebViewRole.FULLSCREEN }.getWebView()

    private fun message(action: String, sender: String = "Web", receiver: String = "Native") =
        WebViewMessage(action, sender, receiver, "", emptyMap())

    @Test
    fun handshakeWaitsForTheWebSideAndSendsWithoutAQueueAreLogged() {
        val controller = newController()
        // Constructing the controller already registers it as Native, but its handshake reaches
        // Web only once Web registers on the queue.
        assertTrue(controller.isComponentRegistered("Native"))
        assertTrue(web.received.isEmpty())
        queue.registerTarget(web, "Web")
        assertEquals(listOf("handshake"), web.received.map { it.action })

        val orphan = ComponentController(WeakReference<MessageQueueController>(null), WeakReference(states))
        orphan.sendToMessageQueue(message("update", "Native", ""))
        // Building the queue-less controller and one send together log
        // missingMessageQueueController three times; the count is taken before
        // isComponentRegistered runs.
        assertEquals(3, ShadowLog.getLogsForTag("ComponentController").count { "missingMessageQueueController" in it.msg })
        assertFalse(orphan.isComponentRegistered("Native"))
    }

    @Test
    fun receivedMessagesReachEveryAcceptingDelegateAndUnhandledAreLogged() {
        val controller = newController()
        val handled = mutableListOf<String>()
        listOf("first", "second").forEach { delegateName ->
            controller.addDelegate(object : ComponentDelegate {
                override fun canHandleMessage(message: WebViewMessage) = message.action == "update"

                override fun handleMessage(message: WebViewMessage, controller: ComponentController) {
                    handled.add(delegateName)
                }
            })
        }
        queue.registerTarget(web, "Web")
        queue.sendMessage(message("update"), web)
        // Both delegates accept the action, so delivery goes on past the first match, in the order
        // addDelegate was called.
        assertEquals(listOf("first", "second"), handled)

        // No delegate accepts this action, so the controller returns false and logs the failure.
        assertFalse(controller.handleReceivedMessage(message("unknown")))
        assertTrue(errorLogged("failedToFindHandlerForAction"))
    }

    @Test
    fun fullscreenWebViewNeedsAWebViewOfTheConfiguredKindAndLoadsUrls() {
        val controller = newController()
        // With unowned integration configured, an owned primary view is refused with a logged
        // error and no FULLSCREEN wrapper, while an unowned one lets showFullscreen create the
        // view.
        controller.componentOptions = ComponentOptions(Integration.UnownedWebView, KlarnaResourceEndpoint.DEFAULT)
        controller.addOwnedWebView(states.addWebView(SdkWebView(activity, Integration.OwnedWebView), WebViewRole.PRIMARY))
        controller.showFullscreen()
        assertTrue(errorLogged("failedToShowSeparateFullscreen"))
        assertTrue(states.getWrappers().none { it.role == WebViewRole.FULLSCREEN })

        controller.addUnownedWebView(states.addWebView(SdkWebView(activity, Integration.UnownedWebView), WebViewRole.PRIMARY))
        controller.showFullscreen()
        // loadUrl reaches the fullscreen view, which is an SdkWebView with JavaScript enabled.
        controller.loadUrl("https://example.com/checkout")
        assertEquals("https://example.com/checkout", shadowOf(fullscreenWebView()).lastLoadedUrl)
        assertTrue((fullscreenWebView() as SdkWebView).settings.javaScriptEnabled)
    }

    @Test
    fun separateFullscreenShowsInADialogAndCloseTearsItDown() {
        val controller = newController()
        val owned = states.addWebView(SdkWebView(activity, Integration.OwnedWebView), WebViewRole.PRIMARY)
        controller.addOwnedWebView(owned)
        // With no componentOptions set, an owned primary view is enough for the fullscreen view to
        // be created.
        controller.showFullscreen()
        val webView = fullscreenWebView()

        assertTrue(controller.showSeparateFullscreen(FullscreenConfiguration(cancelable = false)))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && controller.isSeparateFullscreenActive())
        // The dialog's decor view being the web view's root shows the web view was moved into the
        // dialog's window.
        assertSame(dialog.window!!.decorView, webView.rootView)
        assertFalse(shadowOf(dialog).isCancelable)

        controller.loadHtml("<p>pay</p>", "https://example.com/")
        assertEquals("<p>pay</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        controller.setFullscreenScale(0.5f)
        assertEquals(0.5f, webView.scaleX)
        controller.updateFullscreenBounds(1, 2, 3, 4, false)
        // Bounds land later on the main looper, not during the call: padding is still zero until
        // 50 ms of looper time pass, then 1, 2, 3, 4 become top, right, bottom and left.
        assertEquals(0, webView.paddingTop)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        assertEquals(listOf(1, 2, 3, 4), listOf(webView.paddingTop, webView.paddingRight, webView.paddingBottom, webView.paddingLeft))

        // Closing dismisses the dialog, detaches the web view and leaves a new fullscreen view,
        // which fullscreenWebView now returns.
        controller.closeSeparateFullscreen("https://example.com/done")
        assertFalse(dialog.isShowing || controller.isSeparateFullscreenActive())
        assertNull(webView.parent)
        assertNotSame(webView, fullscreenWebView())
    }

    @Test
    fun returnUrlIsValidatedAndANavigationToItBecomesADeepLinkMessage() {
        val controller = newController()
        queue.registerTarget(web, "Web")
        controller.updateSession("session-1")
        assertThrows(MalformedURLException::class.java) { controller.setValidatedReturnUrl("shop.example/return") }
        assertTrue(errorLogged("invalidReturnUrl"))
        controller.setValidatedReturnUrl("shop://return")

        val view = WebView(activity)
        val client = controller.createWebViewClient(states.addWebView(view, WebViewRole.PRIMARY), activity)
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "shop://return?status=ok"))
        val deepLink = web.received.last()
        assertEquals("deepLink", deepLink.action)
        assertEquals(Uri.parse("shop://return?status=ok").toString(), deepLink.params["uri"])
    }

    @Test
    fun messagesAreHeldUntilTheSessionStartsAndCarryItsId() {
        val controller = newController()
        queue.registerTarget(web, "Web")
        controller.dispatchMessage(message("held", "Native", ""))
        // Before any session the message is held: the controller reports itself suspended with
        // pending messages, and fullscreen is refused.
        assertTrue(controller.isSuspended() && controller.hasActiveMessages())
        assertFalse(controller.canShowFullscreen())

        controller.updateSession("session-1")
        // Starting the session delivers the held message after the handshake Web got on
        // registering.
        assertEquals(listOf("handshake", "held"), web.received.map { it.action })
        controller.sendSessionMessage(message("update", "Native", ""))
        assertEquals("session-1", web.received.last().params["sessionId"])
        assertTrue(controller.canShowFullscreen())
        controller.setPageContext(PageContext(separateFullscreenShowing = true))
        // A page context with a separate fullscreen already showing blocks fullscreen even while a
        // session runs.
        assertFalse(controller.canShowFullscreen())

        controller.resetSession()
        assertTrue(controller.isSuspended())
    }

    @Test
    fun storedValuesAreSharedAcrossTheProcess() {
        // A separate KeyValueStore writes the value and the controller still reads it, so the
        // store is not per instance.
        KeyValueStore().setValue("locale", "sv-SE")
        val controller = newController()
        assertEquals("sv-SE", controller.getStoredValue("locale"))
        assertEquals("fallback", controller.getStoredValueOrDefault("missing", "fallback"))
    }

    @Test
    fun senderHandlingRequestStatePendingCountAndViewScale() {
        val controller = newController()
        queue.registerTarget(web, "Web")
        // Web passes as a registered sender and Stranger fails; only messages addressed to Native
        // are handled.
        assertTrue(controller.isSenderAllowed(message("any")))
        assertFalse(controller.isSenderAllowed(message("any", sender = "Stranger")))
        assertTrue(controller.canHandleMessage(message("any")))
        assertFalse(controller.canHandleMessage(message("any", receiver = "Other")))

        assertNull(controller.getRequestState())
        // Before a session, the request is HELD and counted as pending; updateSession sends it,
        // clears the count and uses this origin as the message id.
        controller.requestUpdate("origin-1")
        assertEquals(RequestState.HELD, controller.getRequestState())
        assertEquals(1, controller.getPendingStatus())
        controller.updateSession("session-1")
        assertEquals(RequestState.SENT, controller.getRequestState())
        assertEquals(0, controller.getPendingStatus())
        assertEquals("origin-1", web.received.last().messageId)

        // These views join the state controller after the controller was built, so setViewScale
        // finds them there by role and scales only the primary, from 1 to 2.
        val primary = states.addWebView(WebView(activity), WebViewRole.PRIMARY).getWebView()
        val fullscreen = states.addWebView(WebView(activity), WebViewRole.FULLSCREEN).getWebView()
        controller.setViewScale(2f)
        assertEquals(2f, primary.scaleX)
        assertEquals(1f, fullscreen.scaleX)
    }
}
