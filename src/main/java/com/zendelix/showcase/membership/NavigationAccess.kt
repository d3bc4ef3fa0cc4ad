/*
 * Reads the shared user LiveData's current value without observing it, so a profile that is not
 * yet loaded, or a signed-out user, yields false.
 */
package com.zendelix.showcase.membership

import android.app.Application
import com.zendelix.showcase.framework.utils.MembershipUtils
import com.zendelix.showcase.livedata.UserLiveData

/** Navigation is part of the paid membership: it is open to a signed-in user who has one. */
class NavigationAccess(private val application: Application) {

    fun hasNavigationAccess(): Boolean = UserLiveData.factory.getInstance(application).value?.membership?.let(MembershipUtils::hasProAccess) == true
}
