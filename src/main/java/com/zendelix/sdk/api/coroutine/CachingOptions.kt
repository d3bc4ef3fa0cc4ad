/*
 * Carries immutable cache settings from a Builder to the RequestDelegate. OkHttpRequestDelegate
 * combines tag and URL into its cache key and compares an entry's age with maxStale. There, a null
 * policy answers from a fresh enough entry without asking the server.
 */
package com.zendelix.sdk.api.coroutine

/**
 * How a response is cached. The [tag] names the cache entry, so requests with different tags keep
 * separate cached responses. A cached response at most [maxStale] seconds old answers the request
 * (none for null or -1); [policy] says whether the server is asked as well.
 */
class CachingOptions private constructor(builder: Builder) {

    enum class Policy {
        /** Asks the server; the cache only holds the answer. */
        UPDATE,

        /** Answers from the cache when it can, and refreshes the cache in the background. */
        UPDATE_BACKGROUND
    }

    val tag: String? = builder.tag
    val maxStale: Int? = builder.maxStale
    val policy: Policy? = builder.policy

    /**
     * maxStale and policy are copied through the fields, not the setters, because those setters
     * take non-null values and a null must survive the copy.
     */
    fun newBuilder(): Builder = Builder().tag(tag).also {
        it.maxStale = maxStale
        it.policy = policy
    }

    class Builder internal constructor() {
        internal var tag: String? = null
        internal var maxStale: Int? = null
        internal var policy: Policy? = null

        fun tag(tag: String?): Builder = apply { this.tag = tag }

        fun maxStale(seconds: Int): Builder = apply { maxStale = seconds }

        fun policy(policy: Policy): Builder = apply { this.policy = policy }

        fun build(): CachingOptions = CachingOptions(this)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
