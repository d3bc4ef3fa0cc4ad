/*
 * Joins type and id as "type:id"; a null type becomes "ooi", so id 42 gives "ooi:42".
 */
package com.zendelix.showcase.framework.animation

object TransitionNames {

    /** The shared-element transition name of the image [id] of an OOI of [ooiType]. */
    @JvmStatic
    fun create(ooiType: String?, id: String?): String = "${ooiType ?: "ooi"}:$id"
}
