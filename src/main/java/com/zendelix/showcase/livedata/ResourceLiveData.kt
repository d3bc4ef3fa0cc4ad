/*
 * A MediatorLiveData base that gives subclasses an SDK entry point, oa, built from the application
 * at construction.
 */
package com.zendelix.showcase.livedata

import android.app.Application
import androidx.lifecycle.MediatorLiveData
import com.zendelix.sdk.OAX

/** Live data made from other sources and the SDK's requests. */
abstract class ResourceLiveData<T>(application: Application) : MediatorLiveData<T>() {

    protected val oa = OAX(application)
}
