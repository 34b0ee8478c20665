package al.arkipro.pro

import android.os.Looper
import expo.modules.ReactActivityDelegateWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric as Android would, then calls a native module as the JavaScript
 * side does and prints what it gives back. Run it with `mvn -q -Pstart test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val react = main.reactActivityDelegate as ReactActivityDelegateWrapper
        println("MainActivity started: component \"${react.mainComponentName}\", theme ${main.resources.getResourceEntryName(main.themeResId)}")
        val status = react.call("ArkiProArCore", "status")
        shadowOf(Looper.getMainLooper()).idle()
        println("ArkiProArCore.status() -> ${status.value}")
    }
}
