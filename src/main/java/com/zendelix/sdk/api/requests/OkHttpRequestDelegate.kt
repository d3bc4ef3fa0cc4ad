package com.zendelix.sdk.api.requests

import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The [RequestDelegate] that performs requests with OkHttp.
 */
internal class OkHttpRequestDelegate(private val client: OkHttpClient = OkHttpClient()) : RequestDelegate {

    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream {
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} for ${request.url}")
        }
        return response.body!!.byteStream()
    }
}
