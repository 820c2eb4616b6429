/*
 * A property delegate with one reference field, so each instance can serve only one property.
 * Setting null drops the reference, and setting a value wraps it anew.
 */
package com.selviren.mobile.sdk.webview.util

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * Holds the property's value weakly: it reads as null once the value has been collected.
 */
internal class WeakReferenceDelegate<T : Any> {
    private var reference: WeakReference<T>? = null

    /**
     * Returns null both before any set and after the value has been collected.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference?.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = value?.let { WeakReference(it) }
    }
}
