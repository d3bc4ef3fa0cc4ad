package com.zendelix.sdk.objects.community.authentication

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * A signed-in user's session.
 *
 * @property token what authorizes the user's requests.
 * @property lastLogin when the user last signed in.
 * @property logonOrgId the organisation the user is logged on to, null when none.
 */
class Session @JsonCreator constructor(
    @JsonProperty("token") val token: String? = null,
    @JsonProperty("username") val username: String? = null,
    @JsonProperty("userId") val userId: String? = null,
    @JsonProperty("accountId") val accountId: String? = null,
    @JsonProperty("lastLogin") val lastLogin: String? = null,
    @JsonProperty("logonOrgId") val logonOrgId: String? = null,
)
