/*
 * Executes requests synchronously with one OkHttpClient and keeps GET response bodies in memory,
 * keyed by cache tag and URL. request decides whether a stored body may answer, and load fetches,
 * checks and stores a fresh one.
 */
package com.zendelix.sdk.api.requests

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The [RequestDelegate] that performs requests with OkHttp, and keeps the answers to GET requests
 * for the caching options of later ones.
 */
internal class OkHttpRequestDelegate : RequestDelegate {

    private val client = OkHttpClient()

    private class Cached(val body: ByteArray, val atMillis: Long)

    private val cache = ConcurrentHashMap<String, Cached>()

    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream {
        val key = "${cachingOptions.tag}|${request.url}"
        val maxStale = cachingOptions.maxStale ?: -1
        // An entry counts only when maxStale is at least 0 and its age fits. With maxStale 60, a
        // body stored 45000 ms ago passes (45000 <= 60000) and one stored 61000 ms ago does not; a
        // null maxStale becomes -1 and never uses the cache.
        val cached = cache[key]?.takeIf { maxStale >= 0 && System.currentTimeMillis() - it.atMillis <= maxStale * 1000L }
        if (cached != null && cachingOptions.policy != CachingOptions.Policy.UPDATE) {
            // The refresh runs on its own thread and any failure is dropped, so the cached answer
            // and entry stand.
            if (cachingOptions.policy == CachingOptions.Policy.UPDATE_BACKGROUND) thread { runCatching { load(request, key) } }
            return cached.body.inputStream()
        }
        return load(request, key).inputStream()
    }

    private fun load(request: Request, key: String): ByteArray = client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} for ${request.url}")
        response.body!!.bytes().also { if (request.method == "GET") cache[key] = Cached(it, System.currentTimeMillis()) }
    }
}
