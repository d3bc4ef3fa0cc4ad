/*
 * Starts the logout when created and gives the result to the parent fragment if it implements the
 * listener. Otherwise it removes itself and reloads the shared user, so that user's observers see
 * the change.
 */
package com.zendelix.showcase.community.account

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.livedata.UserLiveData

/**
 * Signs the user out, without a view, and reports to its parent fragment, the [OnLogoutListener].
 * A parent that does not listen gets the signed-out user instead, once this fragment has gone.
 */
class LogoutFragment : Fragment() {

    interface OnLogoutListener {
        fun onLogout(fragment: LogoutFragment, result: LogoutResult?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The answer is dropped once the fragment is no longer added, because the steps below need
        // its activity and fragment manager.
        OAX(requireContext()).community().user().logout().async { result ->
            if (!isAdded) return@async
            val listener = parentFragment as? OnLogoutListener
            if (listener != null) {
                listener.onLogout(this, result)
            } else {
                // Taken before the removal, because requireActivity fails once the fragment is
                // detached; commitNow removes it at once, before the reload.
                val application = requireActivity().application
                parentFragmentManager.beginTransaction().remove(this).commitNow()
                UserLiveData.factory.getInstance(application).reload()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = LogoutFragment()
    }
}
