/*
 * Inflates an image view and an author line into itself. It loads an OOI image through
 * OoiImageRequests, with fixed placeholder and error drawables. The wider bind first fills the
 * author credit from one image of a list, then loads the image, or loads nothing when no glide
 * requests are given.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.view.ViewCompat
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.images.OoiImageRequests
import com.zendelix.text.MessageBuilder
import de.alpstein.alpregio.Schwarzwald.R

/** The main image of an OOI, with the credit of its author. */
open class PrimaryImageView : FrameLayout {

    protected val image: ImageView
    /**
     * Nullable and used only with safe calls, so a layout without the author view just loses the
     * credit.
     */
    protected val textAuthor: TextView?

    /** Whether the image's author is credited. */
    var showCopyright = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Runs after either constructor's super call, so both constructors set up the same children.
     */
    init {
        inflate(context, R.layout.view_primary_image, this)
        image = findViewById(R.id.primary_image)
        textAuthor = findViewById(R.id.text_author)
    }

    /** Shows the image [imageId] of [images], crediting the author of the one at [copyrightIndex]. */
    open fun bind(glideRequests: GlideRequests?, transitionName: String?, ooiType: String?, ooiId: String?, imageId: String?,
                  images: List<Image>?, copyrightIndex: Int) {
        visibility = View.VISIBLE
        // A null list or an index out of range, such as 3 for two images, gives no names.
        val names = images?.getOrNull(copyrightIndex)?.let(::getAuthorNames).orEmpty()
        // INVISIBLE keeps the credit's space, so the layout doesn't shift between images with and
        // without an author.
        textAuthor?.visibility = if (showCopyright && names.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        // The text is set even while the line is hidden.
        textAuthor?.text = MessageBuilder.from(context, R.string.photo_credit).format(names.joinToString(", ")).build()
        glideRequests?.let { bind(it, transitionName, ooiType, ooiId, imageId) }
    }

    /** Shows the image [imageId] of an OOI. */
    open fun bind(glideRequests: GlideRequests, transitionName: String?, ooiType: String?, ooiId: String?, imageId: String?) {
        visibility = View.VISIBLE
        ViewCompat.setTransitionName(image, transitionName)
        OoiImageRequests.create(context, glideRequests, ooiType, ooiId, imageId)
            .placeholder(placeholderImage())
            .error(errorImage())
            .into(image)
    }

    /**
     * A null or blank author gives an empty list; other authors are kept as they are, untrimmed.
     */
    fun getAuthorNames(image: Image): List<String> = listOfNotNull(image.author?.takeIf { it.isNotBlank() })

    @DrawableRes
    fun placeholderImage() = R.drawable.image_placeholder

    @DrawableRes
    fun errorImage() = R.drawable.image_error
}
