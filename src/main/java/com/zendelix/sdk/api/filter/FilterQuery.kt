/*
 * Maps the API's raw unit strings to QuantityFormat by exact, case-sensitive match; for example
 * "imperial" gives IMPERIAL, while "Imperial", null or any other string gives METRIC.
 */
package com.zendelix.sdk.api.filter

/**
 * Holds the types shared by filter queries.
 */
object FilterQuery {

    /**
     * The unit system in which the API returns quantities (lengths, elevations, speeds).
     */
    enum class QuantityFormat(@JvmField val mRawValue: String) {
        METRIC("metric"),
        IMPERIAL("imperial");

        companion object {
            /**
             * Unknown or absent raw values give [METRIC], the API's own default.
             */
            @JvmStatic
            fun from(raw: String?): QuantityFormat = values().firstOrNull { it.mRawValue == raw } ?: METRIC
        }
    }
}
