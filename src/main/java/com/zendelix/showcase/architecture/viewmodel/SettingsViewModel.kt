/*
 * Exposes the user live data that the factory gives for the application. Reloads and
 * translation-preference updates go through that same instance, so its observers see them.
 */
package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.UserLiveData

/** The signed-in user, as the screens that show and change the account see it. */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val user = UserLiveData.factory.getInstance(application)

    fun getUser(): LiveData<User?> = user

    fun reloadUser() = user.reload()

    /** Stores [preference] in the user's account settings; the changed profile becomes the user. */
    fun setTranslationPreference(preference: TranslationPreference) {
        // A null answer, as after a failure, leaves the current user unchanged.
        OAX(getApplication()).community().user().setTranslationPreference(preference).async { changed ->
            if (changed != null) user.value = changed
        }
    }
}
