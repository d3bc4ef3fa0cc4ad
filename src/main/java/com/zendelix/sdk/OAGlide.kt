/*
 * Hands out Glide request managers bound to a fragment's lifecycle.
 */
package com.zendelix.sdk

import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

object OAGlide {

    /**
     * The Glide requests that live as long as [fragment].
     */
    @JvmStatic
    fun with(fragment: Fragment): GlideRequests = Glide.with(fragment)
}
