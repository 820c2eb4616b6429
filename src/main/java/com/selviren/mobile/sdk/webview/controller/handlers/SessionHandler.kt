/*
 * Holds the session id sent by the web side. Setting it re-runs the controller's dispatch, so
 * messages held until the handshake can go out. sendSessionMessage stamps the current id into a
 * copy of a message's params.
 */
package com.selviren.mobile.sdk.webview.controller.handlers

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.webview.controller.ComponentController

/**
 * The handshake is complete once the web side has given a session id.
 */
internal class SessionHandler(private val controller: ComponentController) {

    private var sessionId: String? = null

    fun getSessionId() = sessionId

    fun updateSession(id: String?) {
        sessionId = id
        controller.dispatchMessage()
    }

    fun isHandshakeComplete(): Boolean = sessionId != null

    fun sendSessionMessage(message: WebViewMessage) {
        // The + operator builds a new map, replacing any existing sessionId param. A null id is
        // sent as an empty string.
        controller.dispatchMessage(message.copy(params = message.params + ("sessionId" to sessionId.orEmpty())))
    }

    fun resetSession() {
        // Clears the id without calling dispatch.
        sessionId = null
    }
}
