/*
 * Gives the SDK's modules the application context, the URLs of the app's project, and fetch, which
 * sends a request through the shared configuration's delegate and parses the JSON answer.
 * Coroutine jobs registered through started are tracked until they finish, so cancel can stop
 * every one still running. All URL building needs OA.setup to have stored a configuration first.
 */
package com.zendelix.sdk

import android.content.Context
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.RequestHandler
import com.zendelix.sdk.modules.CommunityModule
import com.zendelix.sdk.modules.ProjectModule
import kotlinx.coroutines.Job
import okhttp3.Request

/**
 * Entry point to the SDK's modules for one application.
 */
class OAX(context: Context) {

    /**
     * The application context, so holding this instance does not keep an Activity alive; the given
     * context is kept only when it has none.
     */
    val context: Context = context.applicationContext ?: context

    /**
     * A new module on each call, bound to this instance.
     */
    fun community(): CommunityModule = CommunityModule(this)

    fun projectX(): ProjectModule = ProjectModule(this)

    /**
     * Guarded by its own monitor, because jobs can complete on other threads.
     */
    private val jobs = mutableSetOf<Job>()

    /** Drops the answers of the requests of this instance that are still under way. */
    fun cancel() {
        synchronized(jobs) {
            jobs.forEach { it.cancel() }
            jobs.clear()
        }
    }

    internal fun started(job: Job) {
        synchronized(jobs) { jobs += job }
        // If the job has already completed, invokeOnCompletion runs the handler at once, so the
        // job does not stay in the set.
        job.invokeOnCompletion { synchronized(jobs) { jobs -= job } }
    }

    /**
     * The URL of [path] in the app's project on the API server of the shared configuration, null
     * before [OA.setup]. The app's package names its project.
     */
    internal fun projectUrl(path: String): String? =
        OA.sharedConfiguration?.let { "${it.apiServer.baseUrl}/project/${context.packageName}/$path" }

    /**
     * Sends the request to [path] that [build] makes through the shared configuration's request
     * delegate, on behalf of [handler], and reads the answer as [type].
     */
    internal fun <T> fetch(handler: RequestHandler, type: Class<T>, path: String, cachingOptions: CachingOptions = CachingOptions.builder().build(),
                           build: Request.Builder.() -> Unit = {}): T {
        // Fails with IllegalStateException before OA.setup. Once a configuration exists,
        // projectUrl yields baseUrl/project/<package name>/<path>, so the !! holds.
        val configuration = OA.sharedConfiguration ?: throw IllegalStateException("OA.setup was not called")
        // build runs after url, so it can add headers, set the method or even replace the url.
        val request = Request.Builder().url(projectUrl(path)!!).apply(build).build()
        // use closes the response stream after the validating mapper has read it, also when
        // parsing throws.
        return configuration.requestDelegate.request(handler, request, cachingOptions)
            .use { ObjectMappers.getSharedValidatingMapper().readValue(it, type) }
    }
}
