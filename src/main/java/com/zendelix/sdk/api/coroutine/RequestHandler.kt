package com.zendelix.sdk.api.coroutine

/**
 * The request on whose behalf a [RequestDelegate] performs an HTTP call.
 */
open class RequestHandler
