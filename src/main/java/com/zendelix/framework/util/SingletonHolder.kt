package com.zendelix.framework.util

/**
 * Holds the one instance that [creator] makes of its argument, e.g. of the application. A call
 * with another argument replaces it.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {

    private var argument: A? = null
    private var instance: T? = null

    @Synchronized
    fun getInstance(arg: A): T {
        if (instance == null || argument !== arg) {
            instance = creator(arg)
            argument = arg
        }
        return instance!!
    }
}
