package com.zendelix.showcase.content.imagegallery

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zendelix.framework.util.DisplayUtils
import com.zendelix.framework.views.InflatedLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.EmptyState
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseBottomSheetDialogFragment
import com.zendelix.showcase.framework.views.StandardButton
import de.alpstein.alpregio.Schwarzwald.R

/**
 * A bottom sheet to choose one or more images.
 */
class ImagePickerSheet : BaseBottomSheetDialogFragment(),
    SnippetListFragment.OnSnippetSelectedListener,
    SnippetListFragment.SelectionActionListener {

    interface ImagePickerListener {

        /**
         * Called when the user wants to take a photo.
         */
        fun onTakePhotoRequested(dialog: ImagePickerSheet)

        /**
         * Called when the user wants to choose one or more photos.
         */
        fun onChoosePhotoRequested(dialog: ImagePickerSheet)

        /**
         * Called when the user selected one or more existing images from the repository.
         */
        fun onAddSelectedRequested(dialog: ImagePickerSheet, selected: List<String>)
    }

    /**
     * Receives all picker actions; while it is null, every button click does nothing.
     */
    @BaseFragment.Listener
    private var listener: ImagePickerListener? = null

    private var toolbar: Toolbar? = null
    private var takePhotoButton: SelectionButton? = null
    private var choosePhotoButton: SelectionButton? = null
    private var addSelectedButton: StandardButton? = null

    companion object {
        @JvmStatic
        fun newInstance(
            showOwnImages: Boolean
        ): ImagePickerSheet {
            // "show_own_images" is read in onCreateView, where a missing value counts as true.
            return ImagePickerSheet().apply {
                arguments = Bundle().apply {
                    putBoolean("lock_bottom_sheet", true)
                    putBoolean("show_own_images", showOwnImages)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = InflatedLayout.inflate(R.layout.fragment_image_picker_bottom_sheet_dialog, inflater, container)

        toolbar = layout.find(R.id.toolbar) as Toolbar?
        toolbar?.let {
            it.setNavigationIcon(R.drawable.ic_arrow_back_24dp)
            it.setNavigationContentDescription(R.string.back)

            it.setTitle(R.string.add_photo)
            it.setTitleTextColor(ContextCompat.getColor(requireContext(), R.color.customer_colors__app_bar_text))

            it.setNavigationOnClickListener { dismiss() }
        }

        val context = requireContext()

        // 4dp converted to pixels for this display.
        val iconPadding = DisplayUtils.dpToPx(context, 4f)

        takePhotoButton = layout.find(R.id.btn_take_photo) as SelectionButton?
        takePhotoButton?.setIcon(R.drawable.ic_camera_gray_24dp, iconPadding)
        takePhotoButton?.setOnClickListener { listener?.onTakePhotoRequested(this) }

        // The button is hidden only on an explicit false; with no context the result is null and
        // the button stays visible.
        if (this.context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == false) {
            takePhotoButton?.visibility = View.GONE
        }

        choosePhotoButton = layout.find(R.id.btn_choose_photo) as SelectionButton?
        choosePhotoButton?.setIcon(R.drawable.ic_folder_gray_24dp, iconPadding)
        choosePhotoButton?.setOnClickListener { listener?.onChoosePhotoRequested(this) }

        addSelectedButton = layout.find(R.id.btn_add_selected) as StandardButton?
        addSelectedButton?.setOnClickListener {
            // If the container does not hold a SnippetListFragment, the click does nothing.
            val imageRepoFragment =
                childFragmentManager.findFragmentById(R.id.fragment_container_list) as? SnippetListFragment
                    ?: return@setOnClickListener

            // Reports the ids of every item selected in the list.
            listener?.onAddSelectedRequested(this, CollectionUtils.asIdList(imageRepoFragment.selectedItems))
        }

        // The list is only created and added when this lookup returns null.
        if (childFragmentManager.findFragmentById(R.id.fragment_container_list) == null) {
            val imageRepoFragment = SnippetListFragment.builder()
                .displayType(SnippetListFragment.DISPLAY_TYPE_IMAGE_GRID)
                .emptyState(
                    EmptyState.builder()
                        .image(R.drawable.images_empty)
                        .message(getString(R.string.notice_noImages))
                        .build()
                )
                .sortOrder(intArrayOf(SnippetListFragment.SORT_BY_ID))
                .refreshable(false)
                .query(ImagesRepositoryQuery.builder().build())
                .build()

            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_list, imageRepoFragment)
                .commit()
        }

        // A missing argument keeps the own-images section visible.
        if (arguments?.getBoolean("show_own_images", true) == false) {
            layout.find(R.id.layout_own_images)?.visibility = View.GONE
        }

        return layout.view
    }

    override fun onSnippetSelected(fragment: SnippetListFragment, snippet: OoiSnippet) {
        // A single tap outside selection mode reports just that one id.
        listener?.onAddSelectedRequested(this, listOf(snippet.id))
    }

    /**
     * The add button is visible only while the list is in selection mode.
     */
    override fun showSelectionActions(mode: ActionMode?) {
        addSelectedButton?.visibility = View.VISIBLE
    }

    override fun hideSelectionActions(mode: ActionMode?) {
        addSelectedButton?.visibility = View.GONE
    }

    override fun onSelectionActionClicked(fragment: SnippetListFragment?, mode: ActionMode?, menuItem: MenuItem?): Boolean {
        return true
    }
}
