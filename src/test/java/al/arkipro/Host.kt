package al.arkipro

import al.arkipro.pro.MainActivity
import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import expo.modules.JavaScriptPromise
import expo.modules.ReactActivityDelegateWrapper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Does Android's and the JavaScript side's part in a test: starts MainActivity, calls its modules
 * by name, starts the screens they ask for and hands their results back.
 */
class Host {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val main get() = controller.get()
    val wrapper get() = main.reactActivityDelegate as ReactActivityDelegateWrapper

    fun call(module: String, function: String, vararg arguments: Any?): JavaScriptPromise =
        wrapper.call(module, function, *arguments).also { idle() }

    /** The screen that MainActivity asked for, created and resumed. */
    fun <T : Activity> open(type: Class<T>): ActivityController<T> {
        val request = checkNotNull(shadowOf(main).peekNextStartedActivityForResult()) { "no screen was asked for" }
        check(request.intent.component?.className == type.name) { "asked for ${request.intent.component}" }
        return Robolectric.buildActivity(type, request.intent).setup()
    }

    /** Ends a finished screen's life and hands its result to MainActivity. */
    fun close(screen: ActivityController<out Activity>) {
        val activity = screen.get()
        check(activity.isFinishing) { "the screen is still open" }
        screen.pause().stop().destroy()
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Clicks the button that shows this text, as a user would. */
        fun Activity.press(text: String) {
            val found = ArrayList<View>()
            window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            check(found.first { (it as TextView).text.toString() == text }.performClick())
        }

        fun Activity.pressBack() {
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
    }
}
