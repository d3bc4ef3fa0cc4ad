/*
 * Reads every JSON string in the IMAGES repository into an ImageSnippet with the shared validating
 * mapper, in the order the repository returns them. The query holds no state and its builder takes
 * no options, so every built query loads the same list.
 */
package com.zendelix.sdk.api.sync.query

import android.content.Context
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import java.io.Serializable

/** Asks the images repository for the user's own images. */
class ImagesRepositoryQuery private constructor() : Serializable {

    /** The images the repository holds. */
    fun load(context: Context): List<ImageSnippet> = RepositoryManager.instance(context).repository(Repository.Type.IMAGES).values
        .map { ObjectMappers.getSharedValidatingMapper().readValue(it, ImageSnippet::class.java) }

    class Builder internal constructor() {
        fun build() = ImagesRepositoryQuery()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
