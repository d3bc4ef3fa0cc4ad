package com.zendelix.sdk.objects.community

/**
 * The community's recommendations for the signed-in user. The my page offers them once it has one.
 */
class ForYouAnswer
