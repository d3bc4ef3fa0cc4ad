/*
 * Shows an item's images and YouTube videos as swipeable pages on top of PrimaryImageView's single
 * image. bind stores the Glide requests and item ids, reverses the list for right-to-left layouts,
 * installs a fresh ImagePagerAdapter and picks the start page before passing the list to the
 * superclass. When a page is selected, the listener updates the author credit and rebinds the
 * superclass image under a transition name built from that page's id. Each page tries a YouTube
 * player tied to the hosting fragment's lifecycle and falls back to a Glide-loaded image. Saved
 * state holds only the current page index, which the next bind uses as its start page.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.content.images.OoiImageRequests
import com.zendelix.showcase.framework.animation.TransitionNames
import com.zendelix.showcase.framework.setTextIfNotEmpty
import com.zendelix.text.MessageBuilder
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import de.alpstein.alpregio.Schwarzwald.R

open class ViewPagerPrimaryImageView : PrimaryImageView {

    /**
     * The pager must already be in the hierarchy when the constructor body runs, because
     * initialize looks it up there.
     */
    private lateinit var viewPager: ViewPager

    /**
     * Images in display order, already reversed for right-to-left layouts, so pager positions
     * index this list directly.
     */
    private var images: List<Image>? = null
    private var rightToLeft: Boolean = false

    /**
     * Together with ooiId, used to build transition names and the Glide request for each page.
     */
    private var ooiType: String? = null
    private var ooiId: String? = null

    protected var glideRequests: GlideRequests? = null

    // Saved state
    private var savedPosition: Int? = null

    // region UI

    var itemClickListener: ((Image) -> Unit)? = null

    // endregion

    // region Constructors

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    private fun initialize() {
        // Read once at construction, so bind reverses lists according to this value.
        rightToLeft = resources.getBoolean(com.zendelix.navigation.R.bool.is_right_to_left)

        viewPager = findViewById(R.id.primary_image_slider_view_pager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // With no list bound, a page change updates nothing.
                val image = images?.get(position) ?: return

                updateAuthor(image, textAuthor)

                // glideRequests is only set by bind, so nothing is rebound before the first bind.
                // The five-argument bind below hides the view for a null id and otherwise hands
                // the new transition name to the superclass.
                glideRequests?.let {
                    val transitionName = TransitionNames.create(ooiType, image.id)
                    ViewCompat.setTransitionName(this@ViewPagerPrimaryImageView.image, transitionName)
                    bind(it, transitionName, ooiType, ooiId, image.id)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // A tap anywhere on the view reports the image of the page currently shown.
        setOnClickListener { handleClick(it) }
    }

    private fun handleClick(view: View) {
        // getOrNull makes a tap with no images, or with an index past the list, do nothing.
        val image = this.images?.getOrNull(viewPager.currentItem) ?: return

        itemClickListener?.invoke(image)
    }

    // endregion

    override fun bind(
        glideRequests: GlideRequests?,
        transitionName: String?,
        ooiType: String?,
        ooiId: String?,
        imageId: String?,
        images: List<Image>?,
        copyrightIndex: Int
    ) {
        // These fields are stored before the null check, so the page-change listener and the
        // adapter see the latest ids even when the view is hidden.
        this.glideRequests = glideRequests
        this.ooiType = ooiType
        this.ooiId = ooiId

        // With no image id the whole view is hidden and the images list is ignored.
        if (imageId == null) {
            visibility = View.GONE
            return
        }

        images?.let {
            // Right-to-left layouts show the images in reverse order
            this.images = if (rightToLeft) {
                it.reversed()
            } else {
                it
            }

            // The old adapter, if any, is notified before it is replaced. The new adapter rebuilds
            // every page from this.images.
            viewPager.adapter?.notifyDataSetChanged()
            viewPager.visibility = View.VISIBLE
            viewPager.adapter = ImagePagerAdapter()
            // A restored position takes precedence, then the index of imageId in display order.
            // For example, ids [a, b, c] in a right-to-left layout become [c, b, a], and imageId b
            // gives start 1. indexOfFirst returns -1 when nothing matches, and the range check
            // below rejects that value.
            val start = savedPosition ?: (this.images?.indexOfFirst { it.id == imageId }) ?: 0
            // The bound list and the reversed list have the same size, so checking against it is
            // valid for both orders.
            if (start >= 0 && start < it.count()) {
                viewPager.currentItem = start
            }
        }

        // The credit is the shown page's.
        super.bind(glideRequests, transitionName, ooiType, ooiId, imageId, this.images, viewPager.currentItem)
    }

    override fun bind(
        glideRequests: GlideRequests,
        transitionName: String?,
        ooiType: String?,
        ooiId: String?,
        imageId: String?
    ) {
        this.glideRequests = glideRequests

        if (imageId == null) {
            visibility = View.GONE
            return
        }

        super.bind(glideRequests, transitionName, ooiType, ooiId, imageId)
    }

    /**
     * The author names are joined with ", " into the photo credit string. INVISIBLE keeps the
     * text's space in the layout, and nothing changes when showCopyright is false.
     */
    fun updateAuthor(image: Image, textViewAuthor: TextView?) {
        val authorStrings = getAuthorNames(image)

        if (showCopyright) {
            val author = TextUtils.join(", ", authorStrings)

            textViewAuthor?.let {
                it.visibility = if (authorStrings.any()) {
                    val text = MessageBuilder
                        .from(context, com.zendelix.navigation.R.string.photo_credit)
                        .format(author)
                        .build()
                    if (setTextIfNotEmpty(it, text)) View.VISIBLE else View.INVISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }
    }

    /**
     * The adapter is an inner class, so it reads the view's current images, glideRequests and ids
     * each time it builds a page.
     */
    inner class ImagePagerAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(context)
            // attachToRoot is false because the page is added to the container by hand before it
            // is returned.
            val layout = inflater.inflate(
                R.layout.view_ooi_image_slider_page,
                container,
                false
            ) as ViewGroup

            val imageView: ImageView = layout.findViewById(R.id.ooi_image_slider_page_image)
            val youtubePlayerView: YouTubePlayerView = layout.findViewById(R.id.youtube_player_view)

            // When no list is bound, the page is still added, but neither child is configured.
            images?.get(position)?.let { image ->
                val videoInfo = image.videoInfo

                if (videoInfo?.youtubeId != null) {
                    youtubePlayerView.visibility = View.VISIBLE
                    imageView.visibility = View.GONE

                    try {
                        // findFragment throws when the container is not inside a fragment. The
                        // catch then shows the still image. Observing the fragment lifecycle lets
                        // the player follow that fragment's lifecycle.
                        FragmentManager.findFragment<Fragment>(container).lifecycle.addObserver(youtubePlayerView)

                        youtubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                            override fun onReady(youTubePlayer: YouTubePlayer) {
                                val videoInfo = image.videoInfo
                                if (videoInfo != null) {
                                    val videoId = videoInfo.youtubeId
                                    if (videoId != null) {
                                        // cueVideo prepares the video at 0 seconds without
                                        // starting playback.
                                        youTubePlayer.cueVideo(videoId, 0f)
                                    }
                                }
                            }

                            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
                                // When the player reports an error, the page switches to the still
                                // image.
                                showImage(image, imageView, youtubePlayerView)
                            }
                        })

                        youtubePlayerView.setOnClickListener { onVideoClick(image, it) }
                    } catch (e: Exception) {
                        showImage(image, imageView, youtubePlayerView)
                    }
                } else {
                    showImage(image, imageView, youtubePlayerView)
                }
            }

            container.addView(layout)
            return layout
        }

        private fun onVideoClick(image: Image, view: View) {
            itemClickListener?.invoke(image)
        }

        private fun showImage(image: Image, imageView: ImageView, youtubePlayerView: YouTubePlayerView) {
            youtubePlayerView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            // The placeholder and error drawables come from the superclass, and the image
            // cross-fades in when it loads.
            OoiImageRequests.create(
                context,
                glideRequests,
                ooiType,
                ooiId,
                image.id)
                .placeholder(placeholderImage())
                .error(errorImage())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
            imageView.setOnClickListener { onImageClick(image, it) }
        }

        private fun onImageClick(image: Image, view: View) {
            itemClickListener?.invoke(image)
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
            // The player is released for every destroyed page, including pages that showed a still
            // image.
            item.findViewById<YouTubePlayerView>(R.id.youtube_player_view).release()
        }

        override fun getCount(): Int {
            return images?.count() ?: 0
        }

        override fun isViewFromObject(view: View, item: Any): Boolean {
            // Each page's key object is its root layout view.
            return view == item
        }
    }

    // region State

    override fun onSaveInstanceState(): Parcelable? {
        // When the superclass saves no state, the page position is not saved either.
        val superState = super.onSaveInstanceState() ?: return null
        return SavedState(superState).apply {
            // The position is stored in display order, which bind uses directly as the start page.
            savedPosition = viewPager.currentItem
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // This expects the state to be the SavedState built by onSaveInstanceState.
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        // The restored position is only applied on the next bind.
        savedPosition = savedState.savedPosition
    }

    class SavedState : View.BaseSavedState {

        var savedPosition = 0

        constructor(superState: Parcelable) : super(superState)

        private constructor(parcel: Parcel) : super(parcel) {
            // The read order must match writeToParcel: superclass fields first, then the position.
            savedPosition = parcel.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(savedPosition)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // endregion

    companion object {

        /**
         * Return the image with a background relation from the given list, or `null`.
         */
        @JvmStatic
        fun findBackgroundImage(images: List<Image>?): Image? {
            // The result is null for a null list, an empty list, or a list with no background
            // image. Otherwise it is the first image with that relation.
            images ?: return null
            return images.firstOrNull {
                it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND)
            }
        }
    }
}
