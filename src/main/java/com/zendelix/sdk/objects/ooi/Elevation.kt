/*
 * Immutable elevation figures, each null when unset. builder() starts with all four null;
 * newBuilder() starts from this object's values so one figure can change while the rest are kept.
 */
package com.zendelix.sdk.objects.ooi

/** A tour's climb and descent and its lowest and highest altitude, in meters. */
class Elevation private constructor(val ascent: Int?, val descent: Int?, val minAltitude: Int?, val maxAltitude: Int?) {

    /**
     * Sets the fields directly because the setters take a non-null Int, which would not let a null
     * value carry over.
     */
    fun newBuilder() = Builder().also {
        it.ascent = ascent
        it.descent = descent
        it.minAltitude = minAltitude
        it.maxAltitude = maxAltitude
    }

    class Builder internal constructor() {
        internal var ascent: Int? = null
        internal var descent: Int? = null
        internal var minAltitude: Int? = null
        internal var maxAltitude: Int? = null

        fun ascent(ascent: Int) = apply { this.ascent = ascent }
        fun descent(descent: Int) = apply { this.descent = descent }
        fun minAltitude(minAltitude: Int) = apply { this.minAltitude = minAltitude }
        fun maxAltitude(maxAltitude: Int) = apply { this.maxAltitude = maxAltitude }
        fun build() = Elevation(ascent, descent, minAltitude, maxAltitude)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
