/*
 * A request delegate that needs an OAX from OA.setup.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate

/**
 * A [RequestDelegate] that needs the [OAX] instance, e.g. to read the active session.
 */
interface OARequestDelegate : RequestDelegate {
    /**
     * Called by OA.setup with an instance for the given context.
     */
    fun setOA(oa: OAX)
}
