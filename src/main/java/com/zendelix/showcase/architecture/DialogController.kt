/*
 * Answers two questions about the user through callbacks. The login state comes from the SDK's
 * auto-login check. The profile comes from the shared user live data when it already has a value,
 * and from the API otherwise.
 */
package com.zendelix.showcase.architecture

import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserLiveData

/** Answers a screen's questions about the user; a screen that is gone by then gets no answer. */
object DialogController {

    fun requestLoginState(fragment: Fragment, callback: (Boolean) -> Unit) {
        // A null answer counts as false.
        OAX(fragment.requireContext()).community().user().canAutoLogin().async { if (fragment.isAdded) callback(it == true) }
    }

    /**
     * Hands on the signed-in user's profile as the app holds it, else as the API gives it; null
     * while signed out or when it can't be loaded.
     */
    fun requestUser(fragment: Fragment, callback: (User?) -> Unit) {
        val user = UserLiveData.factory.getInstance(fragment.requireActivity().application)
        // isInitialized becomes true once any value was set, null included. So a signed-out user
        // is answered at once, on this call, with null and without asking the API.
        if (user.isInitialized) {
            callback(user.value)
        } else {
            OAX(fragment.requireContext()).community().user().profile().async { if (fragment.isAdded) callback(it) }
        }
    }
}
