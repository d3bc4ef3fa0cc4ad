/*
 * Helpers that let Robolectric tests wait for asynchronous results and reset static state that
 * outlives a test.
 */
package com.zendelix

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.sdk.api.coroutine.ApiRequest
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done], as the app's main thread runs what requests deliver. */
fun idleUntil(done: () -> Boolean) {
    // A ten-second deadline makes a condition that is never met fail with "timed out" instead of
    // hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives background threads time to post their results before the queued
        // main-thread tasks run.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The result that [ApiRequest.async] delivers. */
fun <T> ApiRequest<T>.await(): T? {
    // A separate flag is needed, because a delivered null cannot be told apart from no delivery by
    // result alone.
    var delivered = false
    var result: T? = null
    async { result = it; delivered = true }
    idleUntil { delivered }
    return result
}

/**
 * Forgets the singletons of androidx that Robolectric keeps from test to test, still holding an
 * earlier test's application and folders: the shared view model factory, the file provider's
 * paths and the local broadcast manager.
 */
fun forgetLibrarySingletons() {
    // Reflection nulls or empties the static fields, so the next use builds them anew for the
    // current application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
}
