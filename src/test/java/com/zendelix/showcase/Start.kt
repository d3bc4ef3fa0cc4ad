package com.zendelix.showcase

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * README's start (not a test): launches the app under Robolectric, prints what the screen holds,
 * then acts on -Dinput, steps separated by ';': `click:<text>`, `type:<text>` (into the focused or
 * first text field), `back`. -Dmodule names the module to open.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("module")?.let { intent.putExtra(MainActivity.EXTRA_MODULE, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        show(activity, "start")
        for (step in System.getProperty("input", "").split(';').filter { it.isNotBlank() }) {
            val root = activity.window.decorView
            when {
                step == "back" -> activity.onBackPressedDispatcher.onBackPressed()
                step.startsWith("click:") -> views(root).last { it is TextView && it.text.toString() == step.substring(6) }.performClick()
                step.startsWith("type:") -> (views(root).filterIsInstance<EditText>().let { fields -> fields.firstOrNull { it.hasFocus() } ?: fields.first() }).setText(step.substring(5))
                else -> println("unknown step: $step")
            }
            shadowOf(Looper.getMainLooper()).idle()
            show(activity, step)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun show(activity: FragmentActivity, step: String) {
        println("== $step: ${activity.javaClass.simpleName}, modules ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}")
        views(activity.window.decorView).filter { it.isShown && (it is TextView || it.isClickable) }.forEach {
            val id = if (it.id > 0) runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() else null
            println("  ${it.javaClass.simpleName}${id?.let { name -> " #$name" } ?: ""} ${(it as? TextView)?.text?.let { text -> "\"$text\"" } ?: ""}")
        }
    }
}
