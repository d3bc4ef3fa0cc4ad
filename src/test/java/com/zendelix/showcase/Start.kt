/*
 * Drives the app by hand from system properties instead of asserting anything. start wires up the
 * backend and the main activity and opens an optional screen. It then runs the input steps one by
 * one, and after each step it runs the started services, calls settle and calls show. The root for
 * each step is the topmost showing dialog, or the activity's window when no dialog shows. views
 * flattens that root, tap and the type step act on it, and show prints it. The toasts field
 * carries the toast count from one show to the next, so show reports only toasts that are new
 * since its last print.
 */
package com.zendelix.showcase

import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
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
import com.zendelix.showcase.content.imagegallery.ImagePickerSheet
import com.zendelix.showcase.framework.ModuleFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Modifier
import java.time.Duration

/**
 * README's start (not a test): starts the API stand-in, points the app at it, launches the app
 * under Robolectric, prints what the screen holds (the activity's window, then each dialog that
 * shows), then acts on -Dinput, steps separated by ';', in the topmost window: `click:<text>` (a
 * touch at the middle of the view with the text, as a finger would give it), `type:<text>` (into
 * the focused field, else the first empty one), `back`.
 * -Dmodule names the module to open. -Dscreen names a screen's class that no route opens, shown
 * as its missing caller would (a dialog fragment as a dialog of [Caller], any other over the
 * module): made by its static `create` or `newInstance` where it has one, given the values of
 * -Dargs (`key=value,...`) in order as its parameters after the `OAX`, else with them as its
 * arguments. -Ddebuggable runs the app as a debuggable build, as a developer's build would be.
 * After each step the services the app started run, as the device runs them, and it prints the
 * toast that showed and each activity the app started.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() = ApiBackend().use { backend ->
        backend.connect(RuntimeEnvironment.getApplication())
        // The flag is set on the application info before the activity is built, so any code that
        // reads it while starting sees it.
        if (System.getProperty("debuggable") != null) RuntimeEnvironment.getApplication().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("module")?.let { intent.putExtra(MainActivity.EXTRA_MODULE, it) }
        // setup takes the activity through create, start and resume, so the window exists before
        // the optional screen and the first print.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // A dialog fragment needs a parent here; Caller is added with commitNow, so its child
        // fragment manager can be used at once by show.
        System.getProperty("screen")?.let { name ->
            when (val screen = screen(name, activity)) {
                is DialogFragment -> screen.show(Caller().also { activity.supportFragmentManager.beginTransaction().add(it, null).commitNow() }.childFragmentManager, name)
                else -> activity.showModule(screen as ModuleFragment)
            }
        }
        settle()
        show(activity, "start")
        // With no -Dinput the split gives one empty string, which the filter drops, so only the
        // start is printed.
        for (step in System.getProperty("input", "").split(';').filter { it.isNotBlank() }) {
            // The last showing dialog counts as topmost; with none, the activity's window is the
            // root.
            val dialog = dialogs().lastOrNull()
            val root = dialog?.window?.decorView ?: activity.window.decorView
            when {
                // back goes to the dialog when one is showing, else to the activity's back
                // dispatcher.
                step == "back" -> dialog?.onBackPressed() ?: activity.onBackPressedDispatcher.onBackPressed()
                // The last match in depth-first order wins when several shown views carry the
                // text, and no match throws NoSuchElementException, which ends the run.
                step.startsWith("click:") -> tap(root, views(root).last { it is TextView && it.isShown && it.text.toString() == step.substring(6) })
                // The focused field wins; otherwise the first empty field takes the text, and
                // first throws when every field already holds text.
                step.startsWith("type:") -> (views(root).filterIsInstance<EditText>().let { fields -> fields.firstOrNull { it.hasFocus() } ?: fields.first { it.text.isEmpty() } }).setText(step.substring(5))
                else -> println("unknown step: $step")
            }
            // nextStartedService removes one recorded intent per call and returns null when none
            // are left, which ends the sequence; each service is built from its class name,
            // created and given one start command.
            generateSequence { application.nextStartedService }.forEach {
                Robolectric.buildService(Class.forName(it.component!!.className).asSubclass(Service::class.java), it).create().startCommand(0, 1)
            }
            settle()
            show(activity, step)
        }
    }

    /** The missing caller of a dialog screen, its parent: the image picker's asks for photos from the device. */
    class Caller : Fragment(), ImagePickerSheet.ImagePickerListener {
        /**
         * Each callback starts an activity, so the next show lists the intent the picker's request
         * led to.
         */
        override fun onTakePhotoRequested(dialog: ImagePickerSheet) = startActivity(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        override fun onChoosePhotoRequested(dialog: ImagePickerSheet) =
            startActivity(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        override fun onAddSelectedRequested(dialog: ImagePickerSheet, selected: List<String>) = println("  -- images added: $selected")
    }

    private fun screen(name: String, activity: FragmentActivity): Fragment {
        // The class needs either a public static or companion factory named create or newInstance
        // that returns a Fragment, or a public no-argument constructor.
        val type = Class.forName(name)
        // Entries without '=' are dropped, and a value cannot contain ',' because the list is
        // split on it.
        val args = System.getProperty("args", "").split(',').filter { '=' in it }
        // A Kotlin companion is reached through its static field Companion; its methods are
        // searched after the class's static ones, so a Java static factory is found first.
        val companion = type.fields.firstOrNull { it.name == "Companion" }?.get(null)
        val factory = (type.methods.filter { Modifier.isStatic(it.modifiers) } + (companion?.javaClass?.methods.orEmpty()))
            .firstOrNull { it.name in setOf("create", "newInstance") && Fragment::class.java.isAssignableFrom(it.returnType) }
            ?: return (type.newInstance() as Fragment).apply {
                arguments = Bundle().apply { args.forEach { putString(it.substringBefore('='), it.substringAfter('=')) } }
            }
        // Values are used in order, one for each parameter that is not OAX, and the keys are
        // ignored.
        val values = args.map { it.substringAfter('=') }.iterator()
        // An OAX parameter gets a new OAX on the activity and uses up no value; once the values
        // run out, convert receives null and gives the type's default.
        val parameters = factory.parameterTypes.map { if (it == OAX::class.java) OAX(activity) else convert(values.takeIf { it.hasNext() }?.next(), it) }
        // A static factory is invoked with a null receiver, a companion method with the companion
        // instance.
        return factory.invoke(companion.takeUnless { Modifier.isStatic(factory.modifiers) }, *parameters.toTypedArray()) as Fragment
    }

    /** [value] as a [type]: an enum by its name, a number or truth by its text, the type's default when missing. */
    private fun convert(value: String?, type: Class<*>): Any? = when {
        // A one-element array of a primitive type holds that type's zero value, so an int gets 0
        // and a boolean gets false; a reference type gets null.
        value == null -> if (type.isPrimitive) java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) else null
        // A parameter declared as String, CharSequence or Object takes the text unchanged.
        type.isAssignableFrom(String::class.java) -> value
        // The constant's name must match exactly; an unknown name throws NoSuchElementException.
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == value }
        else -> type.kotlin.javaObjectType.getMethod("valueOf", String::class.java).invoke(null, value)
    }

    /**
     * A finger's tap at the middle of [view], given to the window of [root], with the view scrolled
     * into sight; then the time of a tap passes, as a list item clicks only after its pressed state.
     */
    private fun tap(root: View, view: View) {
        // The view is scrolled into sight first, so the coordinates read below lie inside the
        // window, and idling lets the scroll take effect before they are read.
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        // The touch goes to the view's centre in window coordinates: a view at (10, 40) that is
        // 100 by 50 is touched at (60, 65).
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events share one time and down is sent before up, so the view sees one press
            // and its release.
            root.dispatchTouchEvent(MotionEvent.obtain(time, time, action, location[0] + view.width / 2f, location[1] + view.height / 2f, 0))
        }
        // Advancing the looper clock by 300 ms runs the delayed work that a tap schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /**
     * Lets the main thread run what the app's requests deliver: until, for a while, the main looper
     * is idle and no request is under way (the coroutine workers and Glide's threads all wait), 20 s
     * at most.
     */
    private fun settle() {
        // Twenty seconds of wall time limits the wait even when a worker never stops running.
        val end = System.currentTimeMillis() + 20_000
        var quiet = 0
        // Five quiet rounds in a row, about 50 ms with the 10 ms sleeps, count as settled, and any
        // busy round resets the count to zero.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            // A thread waiting for work is not RUNNABLE, so only the named threads that are
            // actually running count as busy.
            val working = Thread.getAllStackTraces().keys.any {
                it.state == Thread.State.RUNNABLE && (it.name.startsWith("DefaultDispatcher-worker") || it.name.startsWith("glide-"))
            }
            quiet = if (shadowOf(Looper.getMainLooper()).isIdle && !working) quiet + 1 else 0
        }
    }

    /**
     * The shadow keeps dismissed dialogs too, so only those still showing are kept, and start
     * treats the last of them as topmost.
     */
    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * Flattens the tree depth-first with each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun show(activity: FragmentActivity, step: String) {
        // The header line names the step, the activity, the classes of the fragments its manager
        // holds, and the sign-in state read through a new OAX on the activity.
        println("== $step: ${activity.javaClass.simpleName}, modules ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}" +
            ", ${OAX(activity).community().user().activeSession?.let { "signed in as ${it.username}" } ?: "signed out"}")
        for (window in listOf(activity.window.decorView) + dialogs().map { it.window!!.decorView }) {
            if (window != activity.window.decorView) println("  -- dialog")
            views(window).filter { it.isShown && (it is TextView || it.isClickable) }.forEach {
                // Only positive ids are looked up, and an id without a resource entry gives no
                // name instead of an exception.
                val id = if (it.id > 0) runCatching { it.resources.getResourceEntryName(it.id) }.getOrNull() else null
                println("  ${it.javaClass.simpleName}${id?.let { name -> " #$name" } ?: ""} ${(it as? TextView)?.text?.let { text -> "\"$text\"" } ?: ""}")
            }
        }
        // A toast is printed only when the count has grown since the last print, and when several
        // showed only the latest text appears.
        if (ShadowToast.shownToastCount() > toasts) println("  -- toast \"${ShadowToast.getTextOfLatestToast()}\"")
        toasts = ShadowToast.shownToastCount()
        // nextStartedActivity removes each intent as it returns it, so each started activity is
        // printed once, with a chooser's wrapped EXTRA_INTENT printed beneath it.
        generateSequence { application.nextStartedActivity }.forEach { started ->
            println("  -- started ${describe(started)}")
            started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { println("     choosing ${describe(it)}") }
        }
    }

    /**
     * Toast count seen by the previous show.
     */
    private var toasts = 0

    /** The app as Robolectric records it: the services and activities it started. */
    private val application get() = shadowOf(RuntimeEnvironment.getApplication())

    /** What the device opens [intent] by: its action, type and data, its class when it names one, and the streams it hands on. */
    private fun describe(intent: Intent): String =
        listOfNotNull(intent.action, intent.type, intent.data, intent.component?.className,
            @Suppress("DEPRECATION") intent.extras?.get(Intent.EXTRA_STREAM)?.let { "streams $it" }).joinToString(" ")
}
