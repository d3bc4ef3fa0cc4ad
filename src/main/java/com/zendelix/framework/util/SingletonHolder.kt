/*
 * Caches one instance per argument, which the creator makes on first request.
 */
package com.zendelix.framework.util

import java.util.WeakHashMap

/**
 * Holds the one instance that [creator] makes of each argument, e.g. of the application.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {

    /**
     * Weak keys: once an argument is unreachable elsewhere its entry may go, and a later call
     * makes a new instance.
     */
    private val instances = WeakHashMap<A, T>()

    @Synchronized
    fun getInstance(arg: A): T = instances.getOrPut(arg) { creator(arg) }
}
