package com.zendelix.sdk.objects.project

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/** The API's answer for one requested flight video: how far its creation is. */
class FlightVideoCreationResponse @JsonCreator constructor(@JsonProperty("status") val status: String?)
