/*
 * Runs MainActivity under Robolectric through Host, checking its theme, its delegate's component
 * name, calls into its native modules, and what back does at two SDK levels.
 */
package al.arkipro.pro

import al.arkipro.Host
import al.arkipro.Host.Companion.pressBack
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithThemeDelegateAndModules() {
        val host = Host()
        assertEquals(R.style.AppTheme, host.main.themeResId)
        assertEquals("main", host.wrapper.mainComponentName)

        val status = host.call("ArkiProArCore", "status")
        assertEquals(mapOf("supported" to false, "availability" to "UNSUPPORTED_DEVICE_NOT_CAPABLE"), status.value)
        assertEquals("Invalid estimate PDF", host.call("ArkiProDownloads", "savePdf", "", "").message)
        val cancelled = host.call("ArkiProNoise", "cancel")
        // Cancel settles at once, and with no error code.
        assertEquals(listOf(true, null), listOf(cancelled.settled, cancelled.code))
    }

    @Test
    fun backFinishesOnS() {
        val main = Host().main
        main.pressBack()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backMovesTaskToBackOnR() {
        val main = Host().main
        // SDK_INT is forced to R only around the press; finally puts back 35, so later tests in
        // the same process see that level again.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            main.pressBack()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertTrue(shadowOf(main).isTaskMovedToBack)
        assertFalse(main.isFinishing)
    }
}
