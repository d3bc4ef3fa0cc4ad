/*
 * Describes an empty list as a drawable resource and an optional message. It is built through a
 * builder and is serializable, so it can be put in a bundle.
 */
package com.zendelix.showcase.content

import androidx.annotation.DrawableRes
import java.io.Serializable

/** What a list shows while it has nothing: an image and a message. */
class EmptyState private constructor(@DrawableRes val image: Int, val message: String?) : Serializable {

    class Builder internal constructor() {
        /**
         * An image that is never set stays 0, meaning no resource.
         */
        private var image = 0
        private var message: String? = null

        fun image(@DrawableRes image: Int) = apply { this.image = image }
        fun message(message: String?) = apply { this.message = message }
        fun build() = EmptyState(image, message)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
