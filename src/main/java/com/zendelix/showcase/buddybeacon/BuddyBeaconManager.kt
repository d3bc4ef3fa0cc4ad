/*
 * Keeps one set of beacon listeners and passes changes of the last-sent preference on to them. It
 * listens to the preferences only while it has listeners: the first add registers it and removing
 * the last one unregisters it.
 */
package com.zendelix.showcase.buddybeacon

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.zendelix.framework.util.SingletonHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells its listeners when the buddy beacon has sent the position, as its sender records the
 * time in the preferences.
 */
class BuddyBeaconManager private constructor(context: Context) : SharedPreferences.OnSharedPreferenceChangeListener {

    fun interface OnBeaconSentListener {
        fun onBeaconSent(lastBeaconSentAt: Long)
    }

    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val listeners = CopyOnWriteArrayList<OnBeaconSentListener>()

    fun addOnBeaconSentListener(listener: OnBeaconSentListener) {
        // addIfAbsent skips a listener that is already there. So the size check sees 1 only after
        // a real first add, and the registration never happens twice.
        if (listeners.addIfAbsent(listener) && listeners.size == 1) preferences.registerOnSharedPreferenceChangeListener(this)
    }

    fun removeOnBeaconSentListener(listener: OnBeaconSentListener) {
        if (listeners.remove(listener) && listeners.isEmpty()) preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // Other keys are ignored; the time is read back from the preferences, and is 0 if the key
        // was removed.
        if (key == BuddyBeaconStatus.KEY_LAST_SENT) listeners.forEach { it.onBeaconSent(preferences.getLong(key, 0)) }
    }

    companion object {
        private val instances = SingletonHolder(::BuddyBeaconManager)

        @JvmStatic
        fun getInstance(context: Context): BuddyBeaconManager = instances.getInstance(context.applicationContext ?: context)
    }
}
