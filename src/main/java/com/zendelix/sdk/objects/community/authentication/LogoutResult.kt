package com.zendelix.sdk.objects.community.authentication

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The answer to a sign-out.
 */
class LogoutResult @JsonCreator constructor(@JsonProperty("success") val isSuccess: Boolean)
