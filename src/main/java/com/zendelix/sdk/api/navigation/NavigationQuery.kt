package com.zendelix.sdk.api.navigation

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.modules.RoutingModule

/**
 * Class that generates query parameters for requests to the Navigation API.
 */
class NavigationQuery private constructor(builder: Builder) : GetQuery(builder) {
    /**
     * Each rawValue is the query parameter key on the wire, and both the getters and the Builder
     * setters use it, so renaming one changes what is sent and what is read back.
     */
    internal enum class ParameterName(val rawValue: String) {
        QUANTITY_FORMAT("qFormat"),
        PROFILE("profile"),
        SPEED("speed"),
        SKIP_SNAP_TO_NETWORK("skipSnapToNetwork"),
        REVERSE("reverse"),
        SOURCES("sources"),
        FALLBACK_LANGUAGE_CODE("fallbackLanguageCode"),

        ENABLE_MANUAL_SEGMENTS("enableManualSegments"),
    }

    /**
     * Null when the parameter was never set; entries that RoutingSource.from maps to null are
     * dropped instead of failing.
     */
    val sources: Set<RoutingModule.RoutingSource>?
        get() = getTypedValuesSet(ParameterName.SOURCES.rawValue, RoutingModule.RoutingSource::from)
            ?.filterNotNull()?.toSet()

    /**
     * Never null: when the parameter is absent, from receives null and picks the value.
     */
    val quantityFormat: FilterQuery.QuantityFormat
        get() = FilterQuery.QuantityFormat.from(getStringValue(ParameterName.QUANTITY_FORMAT.rawValue))

    val profile: String?
        get() = getStringValue(ParameterName.PROFILE.rawValue)
    /**
     * NaN is the "absent" sentinel, so an explicitly stored NaN also reads back as null.
     */
    val speed: Double?
        get() = getDoubleValue(ParameterName.SPEED.rawValue, Double.NaN).takeUnless { it.isNaN() }

    /**
     * Absent reads as false, the same as an explicit false.
     */
    val skipSnapToNetwork: Boolean
        get() = getBoolean(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue, false)

    val reverse: Boolean
        get() = getBoolean(ParameterName.REVERSE.rawValue, false)

    val fallbackLanguageCode: String?
        get() = getStringValue(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue)

    /**
     * No explicit default is passed here, unlike skipSnapToNetwork and reverse, so the absent case
     * uses getBoolean's own default.
     */
    val enableManualSegments: Boolean
        get() = getBoolean(ParameterName.ENABLE_MANUAL_SEGMENTS.rawValue)

    /**
     * Returns a builder seeded with this query's parameters, so a changed copy can be built
     * without altering this instance.
     */
    override fun newBuilder(): Builder = Builder(this)

    /**
     * A builder for the [NavigationQuery] class.
     */
    class Builder : GetQuery.GetQueryBuilder<Builder, NavigationQuery> {
        constructor() : super()

        constructor(query: NavigationQuery) : super(query)

        /**
         * @see [Builder.sources]
         */
        fun sources(vararg sources: RoutingModule.RoutingSource): Builder = sources(sources.toSet())

        /**
         * The sources to be used for routing. Null entries are ignored.
         */
        fun sources(sources: Set<RoutingModule.RoutingSource?>?): Builder =
            set(ParameterName.SOURCES.rawValue, sources?.filterNotNull()) { it.mRawValue }

        /**
         * @see [Builder.sources]
         */
        fun source(source: RoutingModule.RoutingSource?): Builder = sources(setOf(source))

        /**
         * Sets the profile to be used for the route calculation. Depending on the server used, the available profiles may differ.
         */
        fun profile(profile: String?): Builder = set(ParameterName.PROFILE.rawValue, profile)

        /**
         * Sets the assumed speed for the route calculation.
         */
        fun speed(speed: Double?): Builder = set(ParameterName.SPEED.rawValue, speed)

        /**
         * @see [FilterQuery.QuantityFormat]
         */
        fun quantityFormat(quantityFormat: FilterQuery.QuantityFormat): Builder =
            set(ParameterName.QUANTITY_FORMAT.rawValue, quantityFormat.mRawValue)

        /**
         * Skips the snapping of the locations to the closest node on the network (road or footpath).
         */
        fun skipSnapToNetwork(skipSnapToNetwork: Boolean): Builder =
            set(ParameterName.SKIP_SNAP_TO_NETWORK.rawValue, skipSnapToNetwork)

        /**
         * Enables all manual segments.
         */
        fun enableManualSegments(enableManualSegments: Boolean): Builder =
            set(ParameterName.ENABLE_MANUAL_SEGMENTS.rawValue, enableManualSegments)

        /**
         * Reverses direction of calculated route.
         */
        fun reverse(reverse: Boolean): Builder =
            set(ParameterName.REVERSE.rawValue, reverse)

        /**
         * Sets language code of language to be used as fallback language (if available).
         */
        fun fallbackLanguageCode(fallbackLanguageCode: String?): Builder =
            set(ParameterName.FALLBACK_LANGUAGE_CODE.rawValue, fallbackLanguageCode)

        override fun build(): NavigationQuery = NavigationQuery(this)

        // Returns the concrete type so setters inherited from GetQueryBuilder chain as Builder.
        override fun self(): Builder = this
    }

    companion object {
        /**
         * Returns a [Builder] object.
         */
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
