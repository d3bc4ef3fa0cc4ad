/*
 * Builds a Glide drawable request for an image id, wrapped as an OAImage.
 */
package com.zendelix.showcase.content.images

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAImage

/**
 * The given request manager is used when there is one, otherwise Glide.with(context). The request
 * comes back unstarted, so the caller adds a target.
 */
object OoiImageRequests {

    /** The Glide request of the image [imageId] that an OOI ([ooiType], [ooiId]) shows. */
    @JvmStatic
    fun create(context: Context, glideRequests: GlideRequests?, @Suppress("UNUSED_PARAMETER") ooiType: String?,
               @Suppress("UNUSED_PARAMETER") ooiId: String?, imageId: String?): RequestBuilder<Drawable> =
        (glideRequests ?: Glide.with(context)).load(OAImage.builder(imageId).build())
}
