/*
 * Bundles the API server, the default locale at construction, and a request delegate that wraps an
 * OkHttp delegate in a CMS one. ApiServer instances come only from the factory functions. baseUrl
 * adds HTTPS when the value names no scheme, and the is* checks compare the raw value with the
 * three fixed hostnames.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.requests.CmsRequestDelegate
import com.zendelix.sdk.api.requests.OkHttpRequestDelegate
import java.util.Locale

/**
 * The SDK's settings: which API server it talks to, in which locale, and through which delegate.
 */
class Configuration(val apiServer: ApiServer) {

    /**
     * Captured once, so a later change of the default locale does not reach it.
     */
    val locale: Locale? = Locale.getDefault()

    /**
     * Performs the SDK's requests: white-listed project requests are rewritten to the CMS API, and
     * all go out through OkHttp. [OA.setup] hands it the SDK instance.
     */
    val requestDelegate: RequestDelegate = CmsRequestDelegate(OkHttpRequestDelegate())

    /**
     * An API server, named by its hostname ([value]).
     */
    class ApiServer private constructor(val value: String) {
        /**
         * The server's address: HTTPS unless [value] names its own scheme.
         */
        val baseUrl: String get() = if ("://" in value) value else "https://$value"

        // Plain string equality, so custom with the production hostname also counts as production,
        // while the same hostname with a scheme in front does not.
        fun isProduction(): Boolean = value == PRODUCTION

        fun isApproval(): Boolean = value == APPROVAL

        fun isDevelopment(): Boolean = value == DEVELOPMENT

        companion object {
            private const val PRODUCTION = "api.zendelix.com"
            private const val APPROVAL = "api-approval.zendelix.com"
            private const val DEVELOPMENT = "api-dev.zendelix.com"

            /**
             * Each call makes a new instance; ApiServer does not override equals, so compare
             * servers by value.
             */
            @JvmStatic
            fun production() = ApiServer(PRODUCTION)

            @JvmStatic
            fun approval() = ApiServer(APPROVAL)

            @JvmStatic
            fun development() = ApiServer(DEVELOPMENT)

            /**
             * A server of the developer's choosing, e.g. "api.example.org" or "http://127.0.0.1:8080".
             */
            @JvmStatic
            fun custom(hostname: String) = ApiServer(hostname)
        }
    }
}
