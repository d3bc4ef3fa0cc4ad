/*
 * Lists the stored names of one offline content type, one per line, or a single line saying that
 * nothing is stored. The type travels in the arguments as its enum name.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.offline.OfflineContent

/** The stored offline content of one type, or that there is none. */
class OfflineStorageScreen : ModuleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Fails fast if the screen is built without newInstance: a missing argument throws on !!,
        // and an unknown name throws from valueOf.
        val type = OfflineContent.Type.valueOf(requireArguments().getString(ARG_TYPE)!!)
        val names = OfflineContent.names(requireContext(), type).ifEmpty { listOf("Nothing is stored for offline use.") }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            names.forEach { name -> addView(TextView(context).apply { text = name }) }
        }
    }

    companion object {
        private const val ARG_TYPE = "type"

        /**
         * The context is unused; only the type's name goes into the arguments.
         */
        @JvmStatic
        fun newInstance(@Suppress("UNUSED_PARAMETER") context: Context, type: OfflineContent.Type): ModuleFragment =
            OfflineStorageScreen().apply { arguments = bundleOf(ARG_TYPE to type.name) }
    }
}
