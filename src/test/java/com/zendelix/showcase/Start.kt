package com.zendelix.showcase

import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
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
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Modifier

/**
 * README's start (not a test): starts the API stand-in, points the app at it, launches the app
 * under Robolectric, prints what the screen holds (the activity's window, then each dialog that
 * shows), then acts on -Dinput, steps separated by ';', in the topmost window: `click:<text>` (a
 * touch at the middle of the view with the text, as a finger would give it), `type:<text>` (into
 * the focused field, else the first empty one), `back`.
 * -Dmodule names the module to open. -Dscreen names a screen's class that no route opens, shown
 * as its missing caller would (a dialog fragment as a dialog, any other over the module): made by
 * its static `create` or `newInstance` where it has one, given the values of -Dargs
 * (`key=value,...`) in order as its parameters after the `OAX`, else with them as its arguments.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() = ApiBackend().use { backend ->
        backend.connect(RuntimeEnvironment.getApplication())
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("module")?.let { intent.putExtra(MainActivity.EXTRA_MODULE, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        System.getProperty("screen")?.let { name ->
            when (val screen = screen(name, activity)) {
                is DialogFragment -> screen.show(activity.supportFragmentManager, name)
                else -> activity.showModule(screen as ModuleFragment)
            }
        }
        settle()
        show(activity, "start")
        for (step in System.getProperty("input", "").split(';').filter { it.isNotBlank() }) {
            val dialog = dialogs().lastOrNull()
            val root = dialog?.window?.decorView ?: activity.window.decorView
            when {
                step == "back" -> dialog?.onBackPressed() ?: activity.onBackPressedDispatcher.onBackPressed()
                step.startsWith("click:") -> tap(root, views(root).last { it is TextView && it.isShown && it.text.toString() == step.substring(6) })
                step.startsWith("type:") -> (views(root).filterIsInstance<EditText>().let { fields -> fields.firstOrNull { it.hasFocus() } ?: fields.first { it.text.isEmpty() } }).setText(step.substring(5))
                else -> println("unknown step: $step")
            }
            settle()
            show(activity, step)
        }
    }

    private fun screen(name: String, activity: FragmentActivity): Fragment {
        val type = Class.forName(name)
        val args = System.getProperty("args", "").split(',').filter { '=' in it }
        val companion = type.fields.firstOrNull { it.name == "Companion" }?.get(null)
        val factory = (type.methods.filter { Modifier.isStatic(it.modifiers) } + (companion?.javaClass?.methods.orEmpty()))
            .firstOrNull { it.name in setOf("create", "newInstance") && Fragment::class.java.isAssignableFrom(it.returnType) }
            ?: return (type.newInstance() as Fragment).apply {
                arguments = Bundle().apply { args.forEach { putString(it.substringBefore('='), it.substringAfter('=')) } }
            }
        val values = args.map { it.substringAfter('=') }.iterator()
        val parameters = factory.parameterTypes.map { if (it == OAX::class.java) OAX(activity) else convert(values.takeIf { it.hasNext() }?.next(), it) }
        return factory.invoke(companion.takeUnless { Modifier.isStatic(factory.modifiers) }, *parameters.toTypedArray()) as Fragment
    }

    /** [value] as a [type]: an enum by its name, a number or truth by its text, the type's default when missing. */
    private fun convert(value: String?, type: Class<*>): Any? = when {
        value == null -> if (type.isPrimitive) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) else null
        type.isAssignableFrom(String::class.java) -> value
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
        else -> type.kotlin.javaObjectType.getMethod("valueOf", String::class.java).invoke(null, value)
    }

    /** A finger's tap at the middle of [view], given to the window of [root], with the view scrolled into sight. */
    private fun tap(root: View, view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, location[0] + view.width / 2f, location[1] + view.height / 2f, 0))
        }
    }

    /**
     * Lets the main thread run what the app's requests deliver: until, for a while, the main looper
     * is idle and no request is under way (the coroutine workers and Glide's threads all wait), 20 s
     * at most.
     */
    private fun settle() {
        val end = System.currentTimeMillis() + 20_000
        var quiet = 0
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            val working = Thread.getAllStackTraces().keys.any {
                it.state == Thread.State.RUNNABLE && (it.name.startsWith("DefaultDispatcher-worker") || it.name.startsWith("glide-"))
            }
            quiet = if (shadowOf(Looper.getMainLooper()).isIdle && !working) quiet + 1 else 0
        }
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun show(activity: FragmentActivity, step: String) {
        println("== $step: ${activity.javaClass.simpleName}, modules ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}" +
            ", ${OAX(activity).community().user().activeSession?.let { "signed in as ${it.username}" } ?: "signed out"}")
        for (window in listOf(activity.window.decorView) + dialogs().map { it.window!!.decorView }) {
            if (window != activity.window.decorView) println("  -- dialog")
            views(window).filter { it.isShown && (it is TextView || it.isClickable) }.forEach {
                val id = if (it.id > 0) runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() else null
                println("  ${it.javaClass.simpleName}${id?.let { name -> " #$name" } ?: ""} ${(it as? TextView)?.text?.let { text -> "\"$text\"" } ?: ""}")
            }
        }
    }
}
