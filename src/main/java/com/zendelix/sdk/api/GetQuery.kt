/*
 * Subclasses pair a query with its builder. The builder collects string parameters, build hands it
 * to the query constructor, which copies them, and newBuilder seeds a builder back from a query.
 * Typed getters parse on every read and fall back to a default when a value is missing or cannot
 * be parsed.
 */
package com.zendelix.sdk.api

/**
 * Base of the queries that are sent as GET query parameters. The parameters are kept as raw strings
 * under their wire keys; a collection is kept as one comma-separated value.
 */
abstract class GetQuery protected constructor(builder: GetQueryBuilder<*, *>) {

    /**
     * A copy in insertion order, so a builder that keeps changing does not affect a query already
     * built.
     */
    private val parameters: Map<String, String> = LinkedHashMap(builder.parameters)

    /**
     * Null when [key] is absent; an empty value gives an empty set. Raw values that [transform] does
     * not know stay in the set as null.
     */
    protected fun <T> getTypedValuesSet(key: String, transform: (String) -> T?): Collection<T?>? =
        parameters[key]?.let { raw -> if (raw.isEmpty()) emptySet() else raw.split(SEPARATOR).map(transform).toSet() }

    protected fun getStringValue(key: String): String? = parameters[key]

    /**
     * "1.5" gives 1.5, while "abc" or an absent key gives the default.
     */
    protected fun getDoubleValue(key: String, default: Double): Double = parameters[key]?.toDoubleOrNull() ?: default

    /**
     * Only exactly "true" or "false" parse; "TRUE" or "1" give the default.
     */
    protected fun getBoolean(key: String, default: Boolean = false): Boolean = parameters[key]?.toBooleanStrictOrNull() ?: default

    /**
     * Returns a builder seeded with this query's parameters.
     */
    abstract fun newBuilder(): GetQueryBuilder<*, *>

    /**
     * B is the concrete builder type, so the chained set calls return it.
     */
    abstract class GetQueryBuilder<B : GetQueryBuilder<B, Q>, Q : GetQuery> {
        internal val parameters = LinkedHashMap<String, String>()

        constructor()

        // Seeds the builder with the query's parameters, in their order.
        constructor(query: Q) {
            parameters.putAll(query.parameters)
        }

        /**
         * A null value removes the parameter.
         */
        protected fun set(key: String, value: String?): B {
            // Setting an existing key replaces its value but keeps its position.
            if (value == null) parameters.remove(key) else parameters[key] = value
            return self()
        }

        // Uses Double's toString, so 1.5 becomes "1.5"; null removes the key.
        protected fun set(key: String, value: Double?): B = set(key, value?.toString())

        protected fun set(key: String, value: Boolean): B = set(key, value.toString())

        // An empty collection stores an empty value, which reads back as an empty set; a null
        // collection removes the key.
        protected fun <T> set(key: String, values: Collection<T>?, toRaw: (T) -> String): B =
            set(key, values?.joinToString(SEPARATOR, transform = toRaw))

        abstract fun build(): Q

        // Returns this builder as B.
        protected abstract fun self(): B
    }

    private companion object {
        /**
         * Joins and splits collection values: listOf(a, b) is stored as "a,b" and reads back as a
         * set, so order and duplicates are lost.
         */
        const val SEPARATOR = ","
    }
}
