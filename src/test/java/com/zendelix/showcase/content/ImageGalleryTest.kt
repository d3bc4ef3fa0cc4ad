/*
 * Robolectric tests for three image components inside a real MainActivity: the image picker sheet,
 * the gallery pager adapter and the primary image slider. Each component sits in a small host
 * fragment that records what it does or exposes it to the test. The field initialisers give every
 * test a fresh application, ApiBackend and activity, and the backend is closed after each test.
 * Helpers show a host module, open the picker and parse images from JSON with the SDK's validating
 * mapper. Tests then click views, idle the main looper so posted work runs, and assert on
 * visibility, texts, transition names and listener calls.
 */
package com.zendelix.showcase.content

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer
import com.zendelix.backend.ApiBackend
import com.zendelix.forgetLibrarySingletons
import com.zendelix.idleUntil
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.content.imagegallery.ImagePagerAdapter
import com.zendelix.showcase.content.imagegallery.ImagePickerSheet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.Schwarzwald.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ImageGalleryTest {

    /** The screen that asks for images, as the picker's missing caller. */
    class PickerHost : ModuleFragment(), ImagePickerSheet.ImagePickerListener {
        /**
         * Holds each listener call in order: "take", "choose", or the selected ids joined, so one
         * list shows both the order of calls and their payload.
         */
        val requests = mutableListOf<String>()
        override fun onTakePhotoRequested(dialog: ImagePickerSheet) { requests += "take" }
        override fun onChoosePhotoRequested(dialog: ImagePickerSheet) { requests += "choose" }
        /**
         * joinToString's default separator ", " turns the ids img1 and img2 into "img1, img2",
         * which the selection test expects.
         */
        override fun onAddSelectedRequested(dialog: ImagePickerSheet, selected: List<String>) { requests += selected.joinToString() }
    }

    /** The gallery screen, as the pager adapter's missing caller: a pager of the images. */
    class GalleryHost : ModuleFragment() {
        /**
         * Set only in onCreateView, so reading it before host() has executed the transaction
         * throws.
         */
        lateinit var adapter: ImagePagerAdapter
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            adapter = ImagePagerAdapter(this)
            // The pager gets an id of its own, derived from module_container, because a view
            // without an id keeps no saved state.
            return ViewPager(requireContext()).apply { id = R.id.module_container + 1; adapter = this@GalleryHost.adapter }
        }
    }

    /** A screen with the primary image slider, as the slider's missing caller. */
    class SliderHost : ModuleFragment() {
        /**
         * The slider is the whole view, so requireView() can be cast straight to
         * ViewPagerPrimaryImageView.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = ViewPagerPrimaryImageView(requireContext())
    }

    /**
     * Field initialisers run in declaration order, so forgetLibrarySingletons runs before the
     * backend connects and before the activity is built.
     */
    private val app = RuntimeEnvironment.getApplication().also { forgetLibrarySingletons() }
    private val backend = ApiBackend().apply { connect(app) }
    /**
     * setup() takes the activity through create, start and resume. The controller is kept so that
     * recreate() can be called later.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * This is a getter rather than a stored value, so after controller.recreate() it returns the
     * new activity instance.
     */
    private val activity get() = controller.get()

    @After
    fun stop() = backend.close()

    /**
     * Executing the pending transactions right away means the fragment's view exists when host()
     * returns.
     */
    private fun <T : ModuleFragment> host(fragment: T): T = fragment.also {
        activity.showModule(it)
        activity.supportFragmentManager.executePendingTransactions()
    }

    private fun picker(showOwnImages: Boolean = true): Pair<PickerHost, ImagePickerSheet> {
        val host = host(PickerHost())
        // The tag "image_picker" is what the restore check looks the sheet up by after recreation.
        val sheet = ImagePickerSheet.newInstance(showOwnImages).also { it.show(host.childFragmentManager, "image_picker") }
        host.childFragmentManager.executePendingTransactions()
        // Idling runs the work posted to the main looper, so the sheet's view and its child list
        // fragment are in place before the test touches them.
        shadowOf(Looper.getMainLooper()).idle()
        return host to sheet
    }

    /**
     * The JSON is {"id":"<id>"} plus extra, so extra must start with a comma. For example,
     * image("b", ",\"x\":1") parses {"id":"b","x":1}.
     */
    private fun image(id: String, extra: String = "") =
        ObjectMappers.getSharedValidatingMapper().readValue("""{"id":"$id"$extra}""", Image::class.java)

    @Test
    fun pickerButtonsReachTheListenerAndNeedACameraAndTheOwnImages() {
        // The camera feature is on for the first sheet and off for the second. The second sheet is
        // also opened with showOwnImages false, so both the take-photo button and the own-images
        // section should be gone.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val (host, sheet) = picker()
        sheet.requireView().findViewById<View>(R.id.btn_take_photo).performClick()
        sheet.requireView().findViewById<View>(R.id.btn_choose_photo).performClick()
        assertEquals(listOf("take", "choose"), host.requests)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        val (_, second) = picker(showOwnImages = false)
        assertEquals(View.GONE, second.requireView().findViewById<View>(R.id.btn_take_photo).visibility)
        assertEquals(View.GONE, second.requireView().findViewById<View>(R.id.layout_own_images).visibility)
    }

    @Test
    fun ownImagesAreChosenByATapOrASelection() {
        // The keys are written as "2" then "1", yet the test expects img1 at position 0 and img2
        // at position 1.
        app.getSharedPreferences("repository_images", 0).edit().putString("2", """{"id":"img2"}""").putString("1", """{"id":"img1"}""").commit()
        val (host, sheet) = picker()
        val list = sheet.childFragmentManager.findFragmentById(R.id.fragment_container_list) as SnippetListFragment
        val recycler = (list.requireView() as ViewGroup).getChildAt(0) as RecyclerView
        fun item(position: Int): View {
            // A RecyclerView binds view holders only during layout. Without this 1000×1000 measure
            // and layout, findViewHolderForAdapterPosition would return null.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1000, 1000)
            return recycler.findViewHolderForAdapterPosition(position)!!.itemView
        }
        val add = sheet.requireView().findViewById<View>(R.id.btn_add_selected)

        // With nothing selected, a tap reports img1 at once. A long click then starts a selection
        // with item 0 and a tap adds item 1, which shows the add button. Tapping both items again
        // empties the selection and hides the button.
        item(0).performClick()
        assertEquals(listOf("img1"), host.requests)
        item(0).performLongClick()
        item(1).performClick()
        assertEquals(View.VISIBLE, add.visibility)
        add.performClick()
        assertEquals("img1, img2", host.requests.last())
        item(0).performClick()
        item(1).performClick()
        assertEquals(View.GONE, add.visibility)

        // The list that Android restores with the activity finds the images again.
        controller.recreate()
        // Idling lets the recreated activity restore its fragments before they are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // The lookup path is the module fragment in module_container, then the sheet by its tag in
        // that fragment's children, then the list fragment in the sheet's own child manager.
        val restored = (activity.supportFragmentManager.findFragmentById(R.id.module_container)!!.childFragmentManager.findFragmentByTag("image_picker")!!
            .childFragmentManager.findFragmentById(R.id.fragment_container_list) as SnippetListFragment).requireView() as ViewGroup
        assertEquals(2, (restored.getChildAt(0) as RecyclerView).adapter!!.itemCount)
        // The list's second child is a TextView carrying the no-images notice, checked beside the
        // two restored items.
        assertEquals(app.getString(R.string.notice_noImages), (restored.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun galleryShowsPhotosAndVideosAndReloadsAfterAnError() {
        val gallery = host(GalleryHost())
        // Only the second image has videoInfo with a YouTube id, so one page is a video page and
        // the other a photo page.
        gallery.adapter.setImages(listOf(image("photo"), image("video", ""","videoInfo":{"youtubeId":"yt1"}""")))
        val pager = gallery.requireView() as ViewPager
        shadowOf(Looper.getMainLooper()).idle()
        // Pages are taken from the pager's children, whose order need not follow adapter
        // positions. That is why the photo page is chosen as the one whose player is GONE.
        val pages = (0 until pager.childCount).map(pager::getChildAt)
        val photoPage = pages.single { it.findViewById<View>(R.id.youtube_player_view).visibility == View.GONE }
        val videoPage = pages.single { it != photoPage }
        assertEquals(View.VISIBLE, videoPage.findViewById<View>(R.id.video_icon).visibility)
        val loading = photoPage.findViewById<LoadingStateView>(R.id.loading_state)
        // The test waits for the photo's loading view to reach the error state before any bytes
        // are given to the backend.
        idleUntil { loading.state == LoadingStateView.State.ERRONEOUS }

        // The raw bytes of the placeholder drawable serve as the photo's content for the reload.
        backend.images["photo"] = app.resources.openRawResource(R.drawable.image_placeholder).readBytes()
        loading.findViewsWithText("Reload").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the reload, the photo page is looked up again by the same rule of a GONE player.
        val reloaded = (0 until pager.childCount).map(pager::getChildAt).single { it.findViewById<View>(R.id.youtube_player_view).visibility == View.GONE }
        idleUntil { reloaded.findViewById<LoadingStateView>(R.id.loading_state).state == LoadingStateView.State.IDLE }
        // The transition name "ooi:photo" is present while position 0 is current and cleared when
        // position 1 becomes current.
        gallery.adapter.setCurrentPosition(0)
        assertEquals("ooi:photo", reloaded.findViewById<View>(R.id.image).transitionName)
        gallery.adapter.setCurrentPosition(1)
        assertNull(reloaded.findViewById<View>(R.id.image).transitionName)
        // Position 2 is past the two images, so getImage yields null.
        assertNull(gallery.adapter.getImage(2))
    }

    /**
     * View's own three-argument findViewsWithText fills the list. single() makes the helper fail
     * unless exactly one view carries the text.
     */
    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

    /**
     * Image a has the author Anna, b has nothing extra, and c carries the isBackground relation.
     * Being a getter, this parses fresh objects on every use.
     */
    private val images get() = listOf(image("a", ""","author":"Anna""""), image("b"), image("c", ""","relations":["isBackground"]"""))

    /**
     * An id is needed so that saveHierarchyState and restoreHierarchyState keep the pager's
     * position. It is offset by two so it differs from the gallery pager's id.
     */
    private fun slider() = ViewPagerPrimaryImageView(activity).apply { id = R.id.module_container + 2 }

    @Test
    fun sliderStartsAtTheImageKeepsItsPositionAndCreditsTheAuthor() {
        val slider = slider()
        // The selected id "b" is at index 1, so the pager starts there. b has no author, so the
        // credit is INVISIBLE.
        slider.bind(Glide.with(activity), null, "tour", "t1", "b", images, 0)
        val pager = slider.findViewById<ViewPager>(R.id.primary_image_slider_view_pager)
        val credit = slider.findViewById<TextView>(R.id.text_author)
        assertEquals(1 to View.INVISIBLE, pager.currentItem to credit.visibility)
        pager.currentItem = 0
        assertEquals(View.VISIBLE to "Photo: Anna", credit.visibility to credit.text.toString())
        // The transition name joins the type passed to bind ("tour") and the image id.
        assertEquals("tour:a", slider.findViewById<View>(R.id.primary_image).transitionName)
        pager.currentItem = 2
        assertEquals(View.INVISIBLE, credit.visibility)
        pager.currentItem = 0

        // The state is saved at position 0. The restored slider is then bound asking for c at
        // index 2, and the saved position 0 wins over it, credit included.
        val state = SparseArray<android.os.Parcelable>().also(slider::saveHierarchyState)
        val restored = slider().apply { restoreHierarchyState(state) }
        restored.bind(Glide.with(activity), null, "tour", "t1", "c", images, 2)
        assertEquals(0, restored.findViewById<ViewPager>(R.id.primary_image_slider_view_pager).currentItem)
        assertEquals(View.VISIBLE to "Photo: Anna", restored.findViewById<TextView>(R.id.text_author).let { it.visibility to it.text.toString() })
        // findBackgroundImage picks the image with the isBackground relation, and returns null
        // when no image has it, as with a and b alone.
        assertEquals("c", ViewPagerPrimaryImageView.findBackgroundImage(images)!!.id)
        assertNull(ViewPagerPrimaryImageView.findBackgroundImage(images.take(2)))
    }

    @Test
    fun sliderPagesKeepTheirOwnPlayerAndImage() {
        val video = ""","videoInfo":{"youtubeId":"yt1"}"""
        // Unlike slider(), this slider is hosted in a fragment inside the activity before it is
        // bound.
        val slider = host(SliderHost()).requireView() as ViewPagerPrimaryImageView
        slider.bind(Glide.with(activity), null, "tour", "t1", "v0", listOf(image("v0", video), image("b"), image("c"), image("v3", video)), 0)
        shadowOf(Looper.getMainLooper()).idle()
        val pager = slider.findViewById<ViewPager>(R.id.primary_image_slider_view_pager)
        // A page is addressed by its child index in the pager, not by its adapter position.
        fun player(page: Int) = (pager.getChildAt(page) as ViewGroup).findViewById<ViewGroup>(R.id.youtube_player_view)
        // The WebViewYouTubePlayer sits two container levels below the page's player view.
        val web = (player(0).getChildAt(0) as ViewGroup).getChildAt(0) as WebViewYouTubePlayer
        // The error goes to every registered listener. Page 0 then hides its player and shows its
        // image instead.
        web.listeners.forEach { it.onError(web.getInstance(), PlayerConstants.PlayerError.VIDEO_NOT_FOUND) }
        assertEquals(View.GONE to View.VISIBLE, player(0).visibility to pager.getChildAt(0).findViewById<View>(R.id.ooi_image_slider_page_image).visibility)

        // Moving to position 2 brings v3's page into the pager. Its player must be visible with
        // one child, so the error on page 0 stays with page 0.
        pager.currentItem = 2
        shadowOf(Looper.getMainLooper()).idle()
        val last = player(pager.childCount - 1)
        assertEquals(View.VISIBLE to 1, last.visibility to (last.getChildAt(0) as ViewGroup).childCount)
    }

    @Test
    @Config(qualifiers = "ar")
    fun sliderShowsRightToLeftInReverse() {
        val slider = slider()
        slider.bind(Glide.with(activity), null, "tour", "t1", "a", images, 0)
        assertEquals(2, slider.findViewById<ViewPager>(R.id.primary_image_slider_view_pager).currentItem)
        assertNotNull(slider.findViewById<View>(R.id.primary_image))
    }
}
