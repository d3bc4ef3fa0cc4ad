// Stand-in for the API backend and its community sign-in, which can't be had here: a small HTTP
// server on 127.0.0.1 (port chosen at start) that answers the requests the app makes: sign-in,
// the session, sign-out, the user's profile, its settings, its deletion and its recommendations, the project's
// categories and track values, its maps by membership level, the flight videos asked for, and the images it holds. Any non-empty name
// and password sign in; the first password given for a name is that name's password from then on.
// Users are made from the name, have no paid membership and may connect one club account.
// Compiled with the tests; the tests and README's start command start it.
package com.zendelix.backend

import android.app.Application
import androidx.preference.PreferenceManager
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.zendelix.showcase.OAApplication
import de.alpstein.alpregio.Schwarzwald.R
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ApiBackend : AutoCloseable {

    private class Account(val name: String, val password: String, val id: String) {
        var translationPreference = "ALL"
        var level = 0
        var lastModifiedAt = Instant.now().toString()
    }

    /** While true, the server is out of service and answers every request with 503. */
    @Volatile
    var unavailable = false

    /** While set, requests whose path contains it are answered with 500, as a failing server part would. */
    @Volatile
    var failing: String? = null

    /** Gives the user [name] the membership [level], as a purchase in the shop would. */
    fun setMembershipLevel(name: String, level: Int) {
        accounts.getValue(name.lowercase()).apply {
            this.level = level
            lastModifiedAt = Instant.now().toString()
        }
    }

    /** The flight video requests received, oldest first. */
    val flightVideoRequests = java.util.concurrent.CopyOnWriteArrayList<com.fasterxml.jackson.databind.JsonNode>()

    /** The images the server holds, by id. */
    val images = ConcurrentHashMap<String, ByteArray>()

    private val accounts = ConcurrentHashMap<String, Account>()
    private val sessions = ConcurrentHashMap<String, Account>()
    private val mapper = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /**
     * Points [application] at this server through its developer setting for a custom API server,
     * and starts it again, as a developer would after changing the setting.
     */
    fun connect(application: Application) {
        PreferenceManager.getDefaultSharedPreferences(application).edit()
            .putString(application.getString(R.string.preference_key_app_developer_api_server),
                application.getString(R.string.preference_value_app_developer_api_server_other))
            .putString(application.getString(R.string.preference_key_app_developer_api_server_other_hostname), url)
            .commit()
        (application as OAApplication).onCreate()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = token?.let { sessions[it] }
        val body = exchange.requestBody.readBytes().decodeToString()
        when {
            unavailable -> send(exchange, 503, "text/plain", "Out of service")
            failing?.let(path::contains) == true -> send(exchange, 500, "text/plain", "Server error")
            path.matches(Regex("/cms/[^/]+/login")) -> json(exchange, if (token != null) resume(token) else login(form(body)))
            path.matches(Regex("/cms/[^/]+/logout")) -> json(exchange, mapOf("success" to (token != null && sessions.remove(token) != null)))
            path.matches(Regex("/project/[^/]+/community/user")) && account != null && exchange.requestMethod == "DELETE" -> {
                accounts.values.remove(account)
                sessions.values.removeIf { it === account }
                json(exchange, mapOf("success" to true))
            }
            path.matches(Regex("/project/[^/]+/community/user(/accountSettings)?")) && account != null -> {
                if (path.endsWith("/accountSettings")) {
                    account.translationPreference = mapper.readTree(body).path("translationPreference").asText()
                    account.lastModifiedAt = Instant.now().toString()
                }
                json(exchange, user(account))
            }
            path.matches(Regex("/project/[^/]+/community/foryou")) && account != null -> json(exchange, mapOf("userId" to account.id))
            path.matches(Regex("/project/[^/]+/community/password/lost")) -> send(exchange, 200, "text/html",
                "<html><body><h1>Reset password</h1><form method=\"post\"><input name=\"email\" type=\"email\">" +
                    "<button>Send reset link</button></form></body></html>")
            path.matches(Regex("/cms/[^/]+/category/tree")) -> json(exchange, categoryTree)
            path.matches(Regex("/project/[^/]+/platformdata/trackstats")) -> json(exchange, trackStats)
            path.matches(Regex("/project/[^/]+/config/map")) -> json(exchange, mapConfiguration(account))
            path.matches(Regex("/project/[^/]+/flightvideo")) -> json(exchange, flightVideos(mapper.readTree(body).also { flightVideoRequests.add(it) }))
            path.startsWith("/images/") && images.containsKey(path.substringAfter("/images/")) -> {
                val bytes = images.getValue(path.substringAfter("/images/"))
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            path.contains("/community/") -> send(exchange, 401, "text/plain", "Not signed in")
            else -> send(exchange, 404, "text/plain", "Not found")
        }
    }

    private fun login(form: Map<String, String>): Map<String, Any?> {
        val name = form["username"].orEmpty().trim()
        val password = form["password"].orEmpty()
        if (name.isEmpty() || password.isEmpty()) return refusal("Name and password are required")
        val account = accounts.computeIfAbsent(name.lowercase()) { Account(name, password, (100000 + accounts.size).toString()) }
        if (account.password != password) return refusal("Wrong password")
        return session(UUID.randomUUID().toString(), account)
    }

    private fun resume(token: String): Map<String, Any?> =
        sessions[token]?.let { session(token, it) } ?: refusal("The session has ended. Please sign in again.")

    private fun session(token: String, account: Account): Map<String, Any?> {
        sessions[token] = account
        return mapOf("success" to true, "session" to mapOf("token" to token, "username" to account.name,
            "userId" to account.id, "accountId" to "a${account.id}", "lastLogin" to Instant.now().toString(), "logonOrgId" to null))
    }

    /** The project's categories, with the track recorder's default values of each. */
    private val categoryTree = mapOf("id" to "all", "title" to "All", "children" to listOf(
        mapOf("id" to "hiking", "title" to "Hiking", "trackStatsTypes" to listOf("duration", "distance", "ascent", "descent", "altitude")),
        mapOf("id" to "cycling", "title" to "Cycling", "trackStatsTypes" to listOf("duration", "distance", "speed", "average_speed", "ascent")),
    ))

    /** The values the track recorder can show, in groups; heart rate is one the app does not know. */
    private val trackStats = listOf(
        mapOf("title" to "Time", "children" to listOf(mapOf("name" to "duration", "title" to "Duration"))),
        mapOf("title" to "Distance and speed", "children" to listOf(mapOf("name" to "distance", "title" to "Distance"),
            mapOf("name" to "speed", "title" to "Speed"), mapOf("name" to "average_speed", "title" to "Average speed"))),
        mapOf("title" to "Altitude", "children" to listOf(mapOf("name" to "ascent", "title" to "Ascent"), mapOf("name" to "descent", "title" to "Descent"),
            mapOf("name" to "altitude", "title" to "Altitude"), mapOf("name" to "heart_rate", "title" to "Heart rate"))),
    )

    /** The project's maps up to the membership level of [account] (level 0 for a guest). */
    private fun mapConfiguration(account: Account?): Map<String, Any> {
        val level = if (account == null) 0 else account.level
        val maps = listOf(mapOf("type" to "vector", "name" to "summer", "title" to "Summer map", "proFeature" to 0),
            mapOf("type" to "vector", "name" to "topo", "title" to "Topographic map", "proFeature" to 1))
        return mapOf("baseMaps" to maps.filter { (it["proFeature"] as Int) <= level })
    }

    /**
     * The flight videos asked for: the video, and a one-minute one when asked, each queued and
     * published on YouTube when asked or without pro; none without a title.
     */
    private fun flightVideos(request: com.fasterxml.jackson.databind.JsonNode): List<Map<String, Any>> {
        if (request.path("title").asText().isBlank()) return emptyList()
        val published = request.path("publishToYoutube").asBoolean() || !request.path("pro").asBoolean()
        val formats = listOfNotNull("full", "one_minute".takeIf { request.path("oneMinute").asBoolean() })
        return formats.map { mapOf("status" to "queued", "format" to it, "youtube" to published, "ooiId" to request.path("ooiId").asText()) }
    }

    private fun refusal(message: String) = mapOf("success" to false, "message" to message)

    private fun user(account: Account) = mapOf(
        "id" to account.id,
        "firstName" to account.name,
        "contact" to mapOf("email" to if ('@' in account.name) account.name else "${account.name.replace(' ', '.')}@users.invalid"),
        "membership" to mapOf("level" to account.level, "isProUser" to false),
        "meta" to mapOf("timestamp" to mapOf("lastModifiedAt" to account.lastModifiedAt)),
        "connectedAccounts" to listOf(mapOf("id" to "club", "title" to "Club account", "isConnected" to false,
            "description" to "Connect your club membership.", "buttonUrl" to "$url/connect/club")),
        "accountSettings" to mapOf("translationPreference" to account.translationPreference),
    )

    private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun json(exchange: HttpExchange, value: Any) = send(exchange, 200, "application/json", mapper.writeValueAsString(value))

    private fun send(exchange: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
