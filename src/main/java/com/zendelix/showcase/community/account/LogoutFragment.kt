package com.zendelix.showcase.community.account

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LogoutResult

/** Signs the user out, without a view, and reports to its parent fragment, the [OnLogoutListener]. */
class LogoutFragment : Fragment() {

    interface OnLogoutListener {
        fun onLogout(fragment: LogoutFragment, result: LogoutResult?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OAX(requireContext()).community().user().logout().async { result ->
            if (isAdded) (parentFragment as? OnLogoutListener)?.onLogout(this, result)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = LogoutFragment()
    }
}
