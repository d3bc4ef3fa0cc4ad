package com.zendelix

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.api.coroutine.ApiRequest
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done], as the app's main thread runs what requests deliver. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The result that [ApiRequest.async] delivers. */
fun <T> ApiRequest<T>.await(): T? {
    var delivered = false
    var result: T? = null
    async { result = it; delivered = true }
    idleUntil { delivered }
    return result
}

/**
 * Forgets androidx's shared AndroidViewModelFactory: Robolectric keeps it across tests, still made
 * with an earlier test's application, and it would hand view models that application.
 */
fun forgetViewModelFactory() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}
