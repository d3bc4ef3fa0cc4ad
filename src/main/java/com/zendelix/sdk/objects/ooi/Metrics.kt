/*
 * Pairs an optional duration and elevation; newBuilder() copies both references into a fresh
 * builder for changing one part.
 */
package com.zendelix.sdk.objects.ooi

/** A tour's duration and elevation. */
class Metrics private constructor(val duration: Duration?, val elevation: Elevation?) {

    fun newBuilder() = Builder().duration(duration).elevation(elevation)

    class Builder internal constructor() {
        private var duration: Duration? = null
        private var elevation: Elevation? = null

        // Null is allowed, which lets newBuilder() pass unset parts straight through.
        fun duration(duration: Duration?) = apply { this.duration = duration }
        fun elevation(elevation: Elevation?) = apply { this.elevation = elevation }
        fun build() = Metrics(duration, elevation)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
