/*
 * Checks that a fragment is attached and not being removed, and that its activity isn't finishing.
 */
package com.zendelix.showcase.framework.util

import androidx.fragment.app.Fragment

/**
 * A null activity fails the check, since null == false is false.
 */
object FragmentStateChecker {

    /** Whether [fragment] is on screen in an activity, so that it may still show things. */
    @JvmStatic
    fun isAlive(fragment: Fragment): Boolean = fragment.isAdded && !fragment.isRemoving && fragment.activity?.isFinishing == false
}
