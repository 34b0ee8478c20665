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
        val background = host.main.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertEquals(0xFF09140F.toInt(), background.getColor(0, 0))
        assertEquals("main", host.wrapper.mainComponentName)

        val status = host.call("ArkiProArCore", "status")
        assertEquals(mapOf("supported" to false, "availability" to "UNSUPPORTED_DEVICE_NOT_CAPABLE"), status.value)
        listOf("ArkiProDownloads" to "savePdf", "ArkiProNoise" to "cancel").forEach { (module, function) ->
            assertFalse(host.call(module, function, "", "").code == "ERR_NOT_FOUND")
        }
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
