package com.zendelix.sdk.objects.community.authentication

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The answer to a sign-in: the new session, or the server's [message] why it refused.
 */
class LoginResult @JsonCreator constructor(
    @JsonProperty("success") val isSuccess: Boolean,
    @JsonProperty("session") val session: Session?,
    @JsonProperty("message") val message: String?,
)
