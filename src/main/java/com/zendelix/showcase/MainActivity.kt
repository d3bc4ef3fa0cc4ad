/*
 * Chooses a module fragment by name from a fixed table, merges the intent's extras into its
 * arguments and swaps it into the single container. Modules reach the activity through
 * BaseFragment.Callbacks. openFragment pushes another screen onto the back stack. close pops the
 * back stack, or finishes the activity once there is nothing left to pop.
 */
package com.zendelix.showcase

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendelix.showcase.community.mypage.MyPageFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.SettingsHost
import com.zendelix.showcase.trackrecorder.TrackRecorderStatsModule
import de.alpstein.alpregio.Schwarzwald.R

/**
 * The launcher: hosts the module that its intent names, the community module when none is named,
 * with the intent's extras as the module's arguments.
 */
class MainActivity : AppCompatActivity(), BaseFragment.Callbacks {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs only on first creation. After recreation the fragment manager restores the shown
        // module and its back stack, and opening the module again would replace the restored one.
        // The first module is kept off the back stack, so close on it finishes the activity.
        if (savedInstanceState == null) {
            openModule(intent.getStringExtra(EXTRA_MODULE) ?: MODULE_COMMUNITY, false, intent.extras)
        }
    }

    /** Opens the module named [name]; the community module for a name the app has no module for. */
    fun openModule(name: String, addToBackStack: Boolean = true, arguments: Bundle? = null) {
        // A name without an entry, such as "downloads", falls back to the community factory; every
        // call builds a new fragment.
        showModule((MODULES[name] ?: MODULES.getValue(MODULE_COMMUNITY)).invoke().withArguments(arguments), addToBackStack)
    }

    fun showModule(fragment: ModuleFragment, addToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.module_container, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun openFragment(fragment: ModuleFragment, arguments: Bundle?) {
        showModule(fragment.withArguments(arguments))
    }

    private fun ModuleFragment.withArguments(extra: Bundle?) = apply {
        // Copies the existing arguments and adds the extras on top, so on a duplicate key the
        // extra wins; null extras leave the arguments untouched.
        extra?.let { arguments = Bundle(arguments ?: Bundle()).apply { putAll(it) } }
    }

    override fun close() {
        if (supportFragmentManager.backStackEntryCount > 0) supportFragmentManager.popBackStack() else finish()
    }

    companion object {
        const val EXTRA_MODULE = "module"
        const val MODULE_COMMUNITY = "community"
        const val MODULE_SETTINGS = "settings"

        /** The modules that an intent can open, by name. */
        private val MODULES = mapOf<String, () -> ModuleFragment>(
            MODULE_COMMUNITY to ::MyPageFragment,
            MODULE_SETTINGS to { SettingsHost.newInstance(null) },
            "track_recorder" to ::TrackRecorderStatsModule,
        )
    }
}
