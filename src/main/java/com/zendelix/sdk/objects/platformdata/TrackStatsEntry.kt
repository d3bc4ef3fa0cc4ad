package com.zendelix.sdk.objects.platformdata

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** One value the track recorder can show: its type's [name] and its [title]. */
class TrackStatsEntry @JsonCreator constructor(
    @JsonProperty("name") val name: String,
    @JsonProperty("title") val title: String?,
)
