/*
 * Builds the project's requests on OAX.fetch; those created with oa as owner are handed to it.
 * Lists come back as a JSON array and are converted element by element with the shared validating
 * mapper. mapConfiguration passes its CachingOptions on to fetch.
 */
package com.zendelix.sdk.modules

import com.fasterxml.jackson.databind.JsonNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.coroutine.ApiRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.platformdata.TrackStatsCategory
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** The project's services. */
class ProjectModule internal constructor(private val oa: OAX) {

    /** The project's tree of categories. */
    fun categoryTree(): ApiRequest<CategoryTree> = ApiRequest(oa) { handler -> oa.fetch(handler, CategoryTree::class.java, "category/tree") }

    /** The values the track recorder can show, in groups. */
    fun trackStatsCategories(): ApiRequest<List<TrackStatsCategory>> = ApiRequest(oa) { handler ->
        val mapper = ObjectMappers.getSharedValidatingMapper()
        // Each element of the returned node is converted on its own; an empty array gives an empty
        // list.
        oa.fetch(handler, JsonNode::class.java, "platformdata/trackstats").map { mapper.treeToValue(it, TrackStatsCategory::class.java) }
    }

    /** The project's maps for the signed-in user (or a guest), cached as [cachingOptions] say. */
    fun mapConfiguration(cachingOptions: CachingOptions): ApiRequest<MapConfiguration> = ApiRequest(oa) { handler ->
        val session = oa.community().user().activeSession
        oa.fetch(handler, MapConfiguration::class.java, "config/map", cachingOptions) {
            // Without a session the request goes out with no Authorization header, as a guest.
            session?.let { authorize(it) }
        }
    }

    /**
     * Asks for the flight videos of an OOI: the video, and a one-minute version when [oneMinute];
     * the answer has one response per video.
     */
    fun createFlightVideo(ooiId: String, ooiType: String, title: String, music: String?, oneMinute: Boolean,
                          publishToYoutube: Boolean, pro: Boolean): ApiRequest<List<FlightVideoCreationResponse>> = ApiRequest { handler ->
        val mapper = ObjectMappers.getSharedValidatingMapper()
        // A null music is written as JSON null, since the mapper keeps null map values.
        val body = mapper.writeValueAsString(mapOf("ooiId" to ooiId, "ooiType" to ooiType, "title" to title, "music" to music,
            "oneMinute" to oneMinute, "publishToYoutube" to publishToYoutube, "pro" to pro))
        oa.fetch(handler, JsonNode::class.java, "flightvideo") { post(body.toRequestBody("application/json".toMediaType())) }
            .map { mapper.treeToValue(it, FlightVideoCreationResponse::class.java) }
    }
}
