/*
 * Throws an unchecked exception on demand, so crash reporting can be tried.
 */
package com.zendelix.showcase

object DebugCrash {

    /** Crashes the app on purpose, to try the crash reporting. */
    @JvmStatic
    fun crash(): Nothing = throw RuntimeException("Debug crash")
}
