package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zendelix.backend.ApiBackend
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.ModuleFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * README's start (not a test): starts the API stand-in, points the app at it, launches the app
 * under Robolectric, prints what the screen holds, then acts on -Dinput, steps separated by ';':
 * `click:<text>` (the view with the text or its clickable parent), `type:<text>` (into the focused field, else the first empty one), `back`.
 * -Dmodule names the module to open. -Dscreen names a screen's class that no route opens, shown
 * over the module as its missing caller would: made by its static `create(OAX, ...)` where it has
 * one, given the `key=value,...` of -Dargs as its arguments.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() = ApiBackend().use { backend ->
        backend.connect(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("module")?.let { intent.putExtra(MainActivity.EXTRA_MODULE, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        System.getProperty("screen")?.let { activity.showModule(screen(it, activity)) }
        settle()
        show(activity, "start")
        for (step in System.getProperty("input", "").split(';').filter { it.isNotBlank() }) {
            val root = activity.window.decorView
            when {
                step == "back" -> activity.onBackPressedDispatcher.onBackPressed()
                step.startsWith("click:") -> views(root).last { it is TextView && it.text.toString() == step.substring(6) }
                    .let { view -> generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view }.performClick()
                step.startsWith("type:") -> (views(root).filterIsInstance<EditText>().let { fields -> fields.firstOrNull { it.hasFocus() } ?: fields.first { it.text.isEmpty() } }).setText(step.substring(5))
                else -> println("unknown step: $step")
            }
            settle()
            show(activity, step)
        }
    }

    private fun screen(name: String, activity: FragmentActivity): ModuleFragment {
        val type = Class.forName(name)
        val create = type.methods.firstOrNull { it.name == "create" && it.parameterTypes.firstOrNull() == OAX::class.java }
        val screen = (create?.invoke(null, OAX(activity), *arrayOfNulls(create.parameterCount - 1)) ?: type.newInstance()) as ModuleFragment
        val args = System.getProperty("args", "").split(',').filter { '=' in it }
        screen.arguments = (screen.arguments ?: Bundle()).apply { args.forEach { putString(it.substringBefore('='), it.substringAfter('=')) } }
        return screen
    }

    /** Lets the main thread run what the app's requests deliver. */
    private fun settle() = repeat(40) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun show(activity: FragmentActivity, step: String) {
        println("== $step: ${activity.javaClass.simpleName}, modules ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}" +
            ", ${OAX(activity).community().user().activeSession?.let { "signed in as ${it.username}" } ?: "signed out"}")
        views(activity.window.decorView).filter { it.isShown && (it is TextView || it.isClickable) }.forEach {
            val id = if (it.id > 0) runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() else null
            println("  ${it.javaClass.simpleName}${id?.let { name -> " #$name" } ?: ""} ${(it as? TextView)?.text?.let { text -> "\"$text\"" } ?: ""}")
        }
    }
}
