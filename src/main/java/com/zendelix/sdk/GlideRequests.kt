package com.zendelix.sdk

import com.bumptech.glide.RequestManager

/**
 * The Glide requests of a screen, as [OAGlide.with] hands them out.
 */
typealias GlideRequests = RequestManager
