/*
 * A process singleton that hands out Int ids for wrappers. Ids start at 0 and only grow, so a
 * removed id is never reused, and every access is synchronized on the instance.
 */
package com.selviren.mobile.sdk.core.webview

/**
 * The process's wrappers by id; each added wrapper gets a new id.
 */
internal class WebViewStorage private constructor() {

    private val wrappers = mutableMapOf<Int, WebViewWrapper>()

    private var nextId = 0

    @Synchronized
    fun addWrapper(wrapper: WebViewWrapper): Int = nextId++.also { wrappers[it] = wrapper }

    @Synchronized
    fun getWrapper(id: Int): WebViewWrapper? = wrappers[id]

    @Synchronized
    fun removeWrapper(id: Int) {
        wrappers.remove(id)
    }

    companion object {
        private val instance = WebViewStorage()

        fun getInstance() = instance
    }
}
