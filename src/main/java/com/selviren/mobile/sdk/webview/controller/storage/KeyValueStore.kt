/*
 * Every instance reads the same companion map. ConcurrentHashMap allows concurrent reads and
 * writes and rejects nulls, which the non-null parameters already rule out. A missing key gives
 * null, or the default in getValueOrDefault.
 */
package com.selviren.mobile.sdk.webview.controller.storage

import java.util.concurrent.ConcurrentHashMap

/**
 * One store for the whole process: every instance reads and writes the same values.
 */
internal class KeyValueStore {

    fun getValue(key: String): String? = values[key]

    fun getValueOrDefault(key: String, default: String?): String? = values[key] ?: default

    fun setValue(key: String, value: String) {
        values[key] = value
    }

    private companion object {
        val values = ConcurrentHashMap<String, String>()
    }
}
