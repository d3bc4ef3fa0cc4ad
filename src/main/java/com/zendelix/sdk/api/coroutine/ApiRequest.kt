/*
 * Runs a request's blocking work on the IO dispatcher and delivers its result on the main thread.
 * The ApiRequest itself is passed to the work as the RequestHandler. The launched job goes to the
 * owning OAX when one was given.
 */
package com.zendelix.sdk.api.coroutine

import android.util.Log
import com.zendelix.sdk.OAX
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A request of the SDK, and the [RequestHandler] on whose behalf its HTTP calls go out. [async]
 * performs it off the main thread and hands the result to the callback on the main thread; the
 * result is null when the request failed.
 */
class ApiRequest<T> internal constructor(
    private val owner: OAX? = null,
    private val perform: (RequestHandler) -> T?,
) : RequestHandler() {

    fun interface Callback<T> {
        fun onResult(result: T?)
    }

    /** Performs the request; [OAX.cancel] on the SDK instance that made it drops the answer. */
    fun async(callback: Callback<T>) {
        val job = MainScope().launch {
            callback.onResult(withContext(Dispatchers.IO) {
                try {
                    // Any exception is logged and turned into a null result, so the callback is
                    // still called when the work fails.
                    perform(this@ApiRequest)
                } catch (e: Exception) {
                    Log.w("ApiRequest", "Request failed", e)
                    null
                }
            })
        }
        owner?.started(job)
    }
}
