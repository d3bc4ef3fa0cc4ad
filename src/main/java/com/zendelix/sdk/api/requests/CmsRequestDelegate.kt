package com.zendelix.sdk.api.requests

import com.zendelix.sdk.OARequestDelegate
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import java.io.InputStream
import java.util.regex.Pattern
import okhttp3.Request

/**
 * A [RequestDelegate] implementation that rewrites request paths from `/project/` to `/cms/`, if the
 * API name extracted from the request path is white-listed, and passes the request on to the wrapped delegate.
 */
internal class CmsRequestDelegate(
    private val wrappedRequestDelegate: RequestDelegate
) : OARequestDelegate {
    /**
     * Stays null until setOA is called; until then no orgId is added to rewritten requests.
     */
    private var oa: OAX? = null

    companion object {
        /**
         * The lazy first group skips exactly one segment after /project/, and group 1 keeps the
         * rest. Example: "/project/abc/category/tree/routing" gives "category/tree/routing".
         */
        private val URL_PATTERN = Pattern.compile("/project/\\S+?/(\\S+)")

        /**
         * Matched by substring, not equality, so "category/tree" alone also covers
         * "category/tree/routing", and any path containing "filter" qualifies.
         */
        private val WHITELISTED_API_NAMES = setOf(
            "category/tree", "category/tree/routing", "filter", "contents", "contentTypes", "search", "facility",
            "task", "sync/ooi/content", "community/login", "community/logout", "setLogonOrg"
        )

        @JvmStatic
        fun extractApiName(path: String?) = path?.let {
            URL_PATTERN.matcher(it)?.let {
                if (it.find() && it.groupCount() >= 1) {
                    it.group(1)
                } else {
                    null
                }
            }
        }
    }

    override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream {
        val httpUrl = request.url
        val encodedPath = httpUrl.encodedPath
        val apiName = extractApiName(encodedPath)

        return if (apiName != null && needsRewriteForApiName(apiName)) {
            val urlBuilder = httpUrl.newBuilder()
            var newCachingOptions = cachingOptions

            // Add the logonOrgId of the active session as orgId param and append it to the cachingOptions tag
            val orgId = oa?.community()?.user()?.activeSession?.logonOrgId
            // The cache tag gets the orgId even when the URL already carried its own orgId, so
            // cached responses stay separate per org. Example: tag "cat" with org "42" becomes
            // "cat:42". An untagged request stays untagged.
            if (orgId != null) {
                // Only add orgId if it's missing
                if (httpUrl.queryParameter("orgId") == null) {
                    urlBuilder.addQueryParameter("orgId", orgId)
                }
                newCachingOptions = if (newCachingOptions.tag != null) {
                    newCachingOptions.newBuilder().tag("${newCachingOptions.tag}:$orgId").build()
                } else {
                    newCachingOptions
                }
            }

            // Build a new URL
            val newUrl = urlBuilder.encodedPath(rewritePath(encodedPath, apiName)).build()
            val newRequest = request.newBuilder().url(newUrl).build()

            wrappedRequestDelegate.request(requestHandler, newRequest, newCachingOptions)
        } else {
            // Pass through unchanged
            wrappedRequestDelegate.request(requestHandler, request, cachingOptions)
        }
    }

    /**
     * Whether [apiName] contains one of the white-listed API names.
     */
    private fun needsRewriteForApiName(apiName: String): Boolean {
        return WHITELISTED_API_NAMES.any { apiName.contains(it) }
    }

    /**
     * Replaces `/project/` with `/cms/` in [path] and shortens the community login/logout API names.
     */
    private fun rewritePath(path: String, apiName: String): String {
        // Only the first matching branch applies, and login is checked before logout.
        val newApiName = if (apiName.contains("community/login")) {
            // community/login -> login
            apiName.replace("community/login", "login")

        } else if (apiName.contains("community/logout")) {
            // community/logout -> logout
            apiName.replace("community/logout", "logout")

        } else {
            apiName
        }

        // Both replace calls act on every occurrence. The apiName is still present after the
        // prefix swap because it follows the skipped segment. Example:
        // "/project/abc/community/login" becomes "/cms/abc/login".
        return path
            .replace("/project/", "/cms/")
            .replace(apiName, newApiName)
    }

    /**
     * Forwarded so a wrapped delegate that also needs OAX receives the same instance.
     */
    override fun setOA(oa: OAX) {
        this.oa = oa
        if (wrappedRequestDelegate is OARequestDelegate) {
            wrappedRequestDelegate.setOA(oa)
        }
    }
}
