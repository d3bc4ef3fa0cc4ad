package com.zendelix.sdk.api.coroutine

import java.io.InputStream
import okhttp3.Request

/**
 * Performs the SDK's HTTP requests and hands back the response body.
 */
interface RequestDelegate {
    /**
     * Returns the body of a successful response; fails with an [java.io.IOException] otherwise.
     */
    fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream
}
