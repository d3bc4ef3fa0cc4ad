package com.zendelix.sdk.objects.community.authentication

/**
 * A signed-in user's session.
 *
 * @property logonOrgId the organisation the user is logged on to, null when none.
 */
class Session(val logonOrgId: String?)
