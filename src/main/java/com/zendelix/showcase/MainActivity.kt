package com.zendelix.showcase

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendelix.showcase.community.mypage.MyPageFragment
import com.zendelix.showcase.framework.ModuleFragment
import de.alpstein.alpregio.Schwarzwald.R

/** The launcher: hosts the module that its intent names, the community module when none is named. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            MODULES[intent.getStringExtra(EXTRA_MODULE) ?: MODULE_COMMUNITY]?.invoke()?.let { showModule(it, false) }
        }
    }

    fun showModule(fragment: ModuleFragment, addToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.module_container, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    companion object {
        const val EXTRA_MODULE = "module"
        const val MODULE_COMMUNITY = "community"

        /** The modules that an intent can open, by name. */
        private val MODULES = mapOf<String, () -> ModuleFragment>(MODULE_COMMUNITY to ::MyPageFragment)
    }
}
