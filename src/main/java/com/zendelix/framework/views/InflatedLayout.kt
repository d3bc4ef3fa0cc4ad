/*
 * Wraps a freshly inflated view so callers can look up its children by id; inflate is the only way
 * to build one.
 */
package com.zendelix.framework.views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/** An inflated layout and the views in it. */
class InflatedLayout private constructor(val view: View) {

    /**
     * findViewById also matches the root view itself, and it searches only this layout's own tree.
     */
    fun find(@IdRes id: Int): View = view.findViewById(id)

    companion object {
        /** Inflates [layout] with [parent]'s layout parameters, not attached to it. */
        @JvmStatic
        fun inflate(@LayoutRes layout: Int, inflater: LayoutInflater, parent: ViewGroup?) =
            InflatedLayout(inflater.inflate(layout, parent, false))
    }
}
