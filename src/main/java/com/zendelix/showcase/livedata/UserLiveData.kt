/*
 * SingletonHolder keeps one shared profile LiveData. The profile request starts on the first
 * activation or on an explicit reload, and its asynchronous result becomes the value.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.zendelix.framework.util.SingletonHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * The signed-in user's profile, null while signed out. Loaded when first observed, and again on
 * [reload] after a sign-in or sign-out.
 */
class UserLiveData private constructor(application: Application) : MutableLiveData<User?>() {

    private val oa = OAX(application)
    private var loaded = false

    override fun onActive() {
        super.onActive()
        if (!loaded) reload()
    }

    fun reload() {
        // Set before the request starts, so a later activation does not send a second request
        // while the first is still pending.
        loaded = true
        oa.community().user().profile().async { value = it }
    }

    companion object {
        @JvmStatic
        val factory = SingletonHolder(::UserLiveData)
    }
}
