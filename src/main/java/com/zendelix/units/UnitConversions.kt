/*
 * Converts between meters and feet through one shared instance.
 */
package com.zendelix.units

class UnitConversions private constructor() {

    fun metersToFeet(meters: Double): Double = meters / METERS_PER_FOOT

    fun feetToMeters(feet: Int): Double = feet * METERS_PER_FOOT

    companion object {
        /**
         * Example: 100 m converts to about 328.08 ft, and 10 ft to 3.048 m.
         */
        private const val METERS_PER_FOOT = 0.3048
        private val instance = UnitConversions()

        @JvmStatic
        fun getInstance() = instance
    }
}
