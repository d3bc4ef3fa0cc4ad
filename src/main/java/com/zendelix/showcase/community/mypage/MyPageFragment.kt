/*
 * Finds the sections among the layout's direct children, makes itself their click listener and
 * binds them with the shared user and the sync status. A change of either rebinds every section. A
 * user change also requests the for-you answer, which goes to the sections through a separate
 * bind. Clicks come back as actions that open login, the membership page or the offline downloads;
 * any other action is only logged.
 */
package com.zendelix.showcase.community.mypage

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.formatting.ValueFormatter
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.livedata.UserLiveData
import com.zendelix.showcase.login.LoginNavigation
import com.zendelix.showcase.login.LoginOrigin
import com.zendelix.showcase.modules.OfflineStorageScreen
import com.zendelix.showcase.offline.OfflineContent
import com.zendelix.showcase.settings.MembershipScreen
import de.alpstein.alpregio.Schwarzwald.R

/**
 * The community module: the my page's header and cards, bound with the signed-in user (or a
 * guest) and the sync status, and the screens that their clicks ask for.
 */
class MyPageFragment : ModuleFragment(), MyPageActionListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_my_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only direct children that implement MyPageSection count; sections nested deeper are not
        // found.
        val sections = view.findViewById<ViewGroup>(R.id.my_page_sections).children.filterIsInstance<MyPageSection>().toList()
        sections.forEach { it.setListener(this) }
        val oa = OAX(requireContext())
        val glideRequests = OAGlide.with(this)
        val formatter = ValueFormatter()
        val user = UserLiveData.factory.getInstance(requireActivity().application)
        val syncStatus = RepositoryManager.instance(requireContext()).getSyncManager().syncStatusLiveData
        // Reads both values when it runs, so a change from either source rebinds with the latest
        // value of the other.
        val bind = { sections.forEach { it.bind(oa, glideRequests, formatter, user.value, syncStatus.value!!) } }
        user.observe(viewLifecycleOwner) {
            bind()
            // Every user change starts a new request, and each answer is bound as it arrives.
            oa.community().user().forYou().async { answer -> sections.forEach { it.bindForYou(oa, glideRequests, formatter, answer) } }
        }
        syncStatus.observe(viewLifecycleOwner) { bind() }
    }

    override fun onAction(action: MyPageAction) {
        when (action) {
            MyPageAction.OPEN_LOGIN -> LoginNavigation.showLogin(this, false, LoginOrigin.COMMUNITY)
            MyPageAction.OPEN_MEMBERSHIP_PAGE -> navigation().showModule(MembershipScreen.newInstance(), null)
            MyPageAction.OPEN_DOWNLOADS -> navigation().showModule(OfflineStorageScreen.newInstance(requireContext(), OfflineContent.Type.OOI), null)
            else -> Log.i("MyPageFragment", "No screen for $action")
        }
    }
}
