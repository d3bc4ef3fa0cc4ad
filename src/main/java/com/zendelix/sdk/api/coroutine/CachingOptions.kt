package com.zendelix.sdk.api.coroutine

/**
 * How a response is cached. The [tag] names the cache entry, so requests with different tags keep
 * separate cached responses.
 */
class CachingOptions private constructor(builder: Builder) {

    val tag: String? = builder.tag

    fun newBuilder(): Builder = Builder().tag(tag)

    class Builder internal constructor() {
        internal var tag: String? = null

        fun tag(tag: String?): Builder = apply { this.tag = tag }

        fun build(): CachingOptions = CachingOptions(this)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
