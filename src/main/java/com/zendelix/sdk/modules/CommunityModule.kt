/*
 * Signs a user in and out against the community endpoints and keeps the resulting session as JSON
 * in shared preferences, so it outlasts the process. Every request reads activeSession when it
 * runs and sends its token as a bearer header through authorize. signIn stores the session of a
 * successful login, and autoLogin and logout clear it.
 */
package com.zendelix.sdk.modules

import android.content.Context
import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.ApiRequest
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.ooi.TranslationPreference
import com.zendelix.sdk.objects.ooi.verbose.User
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The community part of the SDK: the signed-in user.
 */
class CommunityModule internal constructor(private val oa: OAX) {

    /**
     * Each call makes a new UserModule, but all of them share the same stored session.
     */
    fun user(): UserModule = UserModule(oa)
}

/**
 * Signs the user in and out, keeps the session across starts of the app, and reads and changes
 * the signed-in user's profile.
 */
class UserModule internal constructor(private val oa: OAX) {

    private val preferences get() = oa.context.getSharedPreferences("oa_community", Context.MODE_PRIVATE)
    private val mapper get() = ObjectMappers.getSharedValidatingMapper()

    /**
     * The session of the signed-in user, null while signed out. Sign-in stores it, sign-out removes it.
     */
    var activeSession: Session?
        get() = preferences.getString(KEY_SESSION, null)?.let { mapper.readValue(it, Session::class.java) }
        internal set(session) {
            // Writing null clears the stored value, so the getter then reads null.
            preferences.edit().putString(KEY_SESSION, session?.let { mapper.writeValueAsString(it) }).apply()
        }

    /**
     * The credentials go as a form body and no bearer header is sent.
     */
    fun login(username: String, password: String): ApiRequest<LoginResult> = ApiRequest { handler ->
        signIn(handler, FormBody.Builder().add("username", username).add("password", password).build(), null)
    }

    /**
     * Signs in again with the stored session. Without one, or when the server refuses it, the
     * result is unsuccessful and the user is signed out.
     */
    fun autoLogin(): ApiRequest<LoginResult> = ApiRequest { handler ->
        val session = activeSession ?: return@ApiRequest LoginResult(false, null, null)
        // The stored token is sent with an empty form; a successful answer replaces the session
        // through signIn, and a refused one clears it.
        signIn(handler, FormBody.Builder().build(), session.token).also { if (!it.isSuccess) activeSession = null }
    }

    /**
     * Only checks for a stored session; the server is not asked.
     */
    fun canAutoLogin(): ApiRequest<Boolean> = ApiRequest { activeSession != null }

    /**
     * Signs out here at once, then ends the session on the server.
     */
    fun logout(): ApiRequest<LogoutResult> = ApiRequest { handler ->
        val session = activeSession ?: return@ApiRequest LogoutResult(true)
        // The session is kept in a local first, so the server call still carries its token after
        // the stored one is gone.
        activeSession = null
        oa.fetch(handler, LogoutResult::class.java, "community/logout") {
            post(FormBody.Builder().build()).authorize(session)
        }
    }

    /**
     * Deletes the signed-in user's profile on the server; true once it is gone.
     */
    fun deleteProfile(): ApiRequest<Boolean> = ApiRequest { handler ->
        activeSession?.let {
            // A missing success field reads as false; while signed out the result is null.
            oa.fetch(handler, JsonNode::class.java, "community/user") { delete().authorize(it) }.path("success").asBoolean()
        }
    }

    /**
     * The profile of the signed-in user; null while signed out.
     */
    fun profile(): ApiRequest<User> = ApiRequest { handler ->
        activeSession?.let { oa.fetch(handler, User::class.java, "community/user") { authorize(it) } }
    }

    /**
     * The community's recommendations for the signed-in user; null while signed out.
     */
    fun forYou(): ApiRequest<ForYouAnswer> = ApiRequest { handler ->
        activeSession?.let { oa.fetch(handler, ForYouAnswer::class.java, "community/foryou") { authorize(it) } }
    }

    /**
     * Stores [preference] in the signed-in user's account settings; the result is the changed profile.
     */
    fun setTranslationPreference(preference: TranslationPreference): ApiRequest<User> = ApiRequest { handler ->
        activeSession?.let {
            // The body is a one-field JSON object holding the enum constant's name.
            val body = mapper.writeValueAsString(mapOf("translationPreference" to preference.name))
            oa.fetch(handler, User::class.java, "community/user/accountSettings") {
                post(body.toRequestBody("application/json".toMediaType())).authorize(it)
            }
        }
    }

    /**
     * The page where a user who forgot the password can reset it, marked as [embedded] in the app or not.
     */
    fun getLostPasswordUrl(embedded: Boolean): String? = oa.projectUrl("community/password/lost?embedded=$embedded")

    /**
     * Only a successful answer stores its session, so a failed login leaves the stored session as
     * it was.
     */
    private fun signIn(handler: RequestHandler, form: FormBody, token: String?): LoginResult =
        oa.fetch(handler, LoginResult::class.java, "community/login") {
            post(form)
            // A header is added only when a token is given, which autoLogin does and login does
            // not.
            token?.let { header("Authorization", "Bearer $it") }
        }.also { if (it.isSuccess) activeSession = it.session }

    private companion object {
        /**
         * Key of the session JSON in the oa_community preferences.
         */
        const val KEY_SESSION = "session"
    }
}

/** Sends the request as the user of [session]. */
internal fun Request.Builder.authorize(session: Session) = header("Authorization", "Bearer ${session.token}")
