/*
 * Holds the user's own metrics for a tour, null when none; newBuilder() starts a builder from them
 * so edits can be rebuilt without touching this object.
 */
package com.zendelix.sdk.objects.ooi

/** What the user changed of a tour's values, kept beside the calculated ones. */
class TourClientEdit private constructor(val metrics: Metrics?) {

    fun newBuilder() = Builder().metrics(metrics)

    class Builder internal constructor() {
        private var metrics: Metrics? = null

        fun metrics(metrics: Metrics?) = apply { this.metrics = metrics }
        fun build() = TourClientEdit(metrics)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
