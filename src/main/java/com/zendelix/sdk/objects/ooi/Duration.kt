/*
 * An immutable minimum duration; newBuilder() gives a builder pre-filled with it, and a fresh
 * builder starts at 0.0 minutes.
 */
package com.zendelix.sdk.objects.ooi

/** How long a tour takes, in minutes. */
class Duration private constructor(val minimal: Double) {

    fun newBuilder() = Builder().minimal(minimal)

    class Builder internal constructor() {
        private var minimal = 0.0

        fun minimal(minimal: Double) = apply { this.minimal = minimal }
        fun build() = Duration(minimal)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
