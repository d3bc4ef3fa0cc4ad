/*
 * Checks how CmsRequestDelegate rewrites project URLs. Listed paths go to a cms path, with the
 * session's org added as the orgId query and as a cache-tag suffix; other paths pass through
 * unchanged. One case sends a real request through the shared configuration to a local HTTP
 * server.
 */
package com.zendelix.sdk.api.requests

import com.sun.net.httpserver.HttpServer
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.objects.community.authentication.Session
import java.io.InputStream
import java.net.InetSocketAddress
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CmsRequestDelegateTest {

    /**
     * Records every request the wrapped delegate receives, together with its caching options.
     */
    private val sent = mutableListOf<Pair<Request, CachingOptions>>()
    private val delegate = CmsRequestDelegate(object : RequestDelegate {
        override fun request(requestHandler: RequestHandler, request: Request, cachingOptions: CachingOptions): InputStream {
            sent += request to cachingOptions
            // An empty body is enough, because only the forwarded request is checked.
            return InputStream.nullInputStream()
        }
    }).apply { setOA(OAX(RuntimeEnvironment.getApplication())) }

    private fun send(path: String, tag: String? = "tag"): Pair<String, String?> {
        delegate.request(RequestHandler(), Request.Builder().url("http://host$path").build(), CachingOptions.builder().tag(tag).build())
        // Returns the forwarded path, plus its query if any, paired with the forwarded tag.
        return sent.last().let { (request, options) -> request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: "") to options.tag }
    }

    @Test
    fun sharedConfigurationSendsProjectRequestsToCmsOverHttp() {
        OAX(RuntimeEnvironment.getApplication()).community().user().activeSession = Session(logonOrgId = "42")
        // Port 0 binds a free port. The server echoes the request URI, answering 200 for /cms/
        // paths and 404 otherwise.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestURI.toString().toByteArray()
                exchange.sendResponseHeaders(if (exchange.requestURI.path.startsWith("/cms/")) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val request = Request.Builder().url("http://127.0.0.1:${server.address.port}/project/abc/category/tree").build()
            val body = OA.sharedConfiguration!!.requestDelegate.request(RequestHandler(), request, CachingOptions.builder().build())
            // The echoed body shows that the request arrived rewritten, with orgId 42.
            assertEquals("/cms/abc/category/tree?orgId=42", body.use { String(it.readBytes()) })
        } finally {
            // stop(0) closes the server at once, even when the assertion failed.
            server.stop(0)
        }
    }

    @Test
    fun whiteListedProjectRequestsGoToCmsWithTheSessionOrg() {
        OAX(RuntimeEnvironment.getApplication()).community().user().activeSession = Session(logonOrgId = "42")

        // The tag gains ":42".
        assertEquals("/cms/abc/category/tree/routing?orgId=42" to "tag:42", send("/project/abc/category/tree/routing"))
        // The community segment is dropped from the path.
        assertEquals("/cms/abc/login?orgId=42" to "tag:42", send("/project/abc/community/login"))
        // A null tag stays null.
        assertEquals("/cms/abc/logout?orgId=42" to null, send("/project/abc/community/logout", tag = null))
        // An orgId already in the URL stays alone, but the cache tag still gets the session's org.
        assertEquals("/cms/abc/search?orgId=7" to "tag:42", send("/project/abc/search?orgId=7"))
        // Paths off the list keep their path, query and tag.
        assertEquals("/project/abc/tours?x=1" to "tag", send("/project/abc/tours?x=1"))
    }

    @Test
    fun withoutSessionTheRewriteAddsNoOrg() {
        // With no session, the path is still rewritten, but without orgId, and the tag is
        // unchanged.
        assertEquals("/cms/abc/contents" to "tag", send("/project/abc/contents"))
        // A project path without an API name yields null.
        assertNull(CmsRequestDelegate.extractApiName("/project/abc"))
    }
}
