/*
 * Keeps the chosen music and the answer to the last video creation request in live data for the
 * creation screens. An answer stays there until it is cleared.
 */
package com.zendelix.showcase.architecture.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse

/** The flight video being asked for: its music, and the API's answer once there is one. */
class VideoCreationViewModel(application: Application) : AndroidViewModel(application) {

    private val music = MutableLiveData<Pair<String, String>>()
    private val responses = MutableLiveData<List<FlightVideoCreationResponse>?>()

    /** The chosen music, as name and id. */
    fun selectedMusic(): LiveData<Pair<String, String>> = music

    fun selectMusic(name: String, id: String) {
        music.value = name to id
    }

    /** The answer to the last request; empty when it failed, null while none is pending. */
    fun creationResponses(): LiveData<List<FlightVideoCreationResponse>?> = responses

    /**
     * Live data hands its last value to every new observer. Clearing it means a screen that starts
     * observing again does not handle an old answer twice.
     */
    fun clearCreationResponses() {
        responses.value = null
    }

    fun createVideo(ooiId: String, ooiType: String, title: String, music: String?, oneMinute: Boolean, publishToYoutube: Boolean, isProUser: Boolean) {
        // orEmpty turns a null answer into an empty list, so null still means that no answer is
        // waiting.
        OAX(getApplication()).projectX().createFlightVideo(ooiId, ooiType, title, music, oneMinute, publishToYoutube, isProUser)
            .async { responses.value = it.orEmpty() }
    }
}
