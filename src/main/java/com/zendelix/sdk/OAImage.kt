/*
 * Builds image URLs on the shared configuration's server, by default for the original size.
 */
package com.zendelix.sdk

/**
 * The address of an image of the API, for Glide to load; null for no image.
 */
object OAImage {

    @JvmStatic
    fun builder(id: String?) = Builder(id)

    class Builder internal constructor(private val id: String?) {
        // Sent as the size query parameter.
        private var size = "original"

        fun smallSquare() = apply { size = "small_square" }

        // Null when id is null or before OA.setup; after smallSquare it is
        // baseUrl/images/<id>?size=small_square.
        fun build(): String? = id?.let { id ->
            OA.sharedConfiguration?.let { "${it.apiServer.baseUrl}/images/$id?size=$size" }
        }
    }
}
