/*
 * Runs the ArkiProNoise module through Host, with Robolectric's ShadowAudioRecord fed a steady 1
 * kHz tone. NoiseMeterActivity reads the microphone on a real thread. save therefore waits in real
 * time and idles the main looper until the posted update shows the session's figures, then saves
 * and closes the screen so the call settles. Other tests leave by the manual, back and cancel
 * paths, and check refusals while a screen is open, without the permission and with a microphone
 * that can't be read.
 */
package al.arkipro.arcore

import al.arkipro.Host
import al.arkipro.Host.Companion.press
import al.arkipro.Host.Companion.pressBack
import android.Manifest
import android.content.res.Configuration
import android.view.View
import android.widget.EditText
import expo.modules.JavaScriptPromise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ArkiProNoiseModuleTest {
    private lateinit var host: Host

    /** A microphone that hears a 1 kHz sine at a tenth of full scale, about -23 dBFS. */
    @Before
    fun tone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The counter is kept across reads, so the sine runs on from one read to the next without
        // a jump.
        var sample = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (index in 0 until sizeInShorts) {
                    // 3276.7 is a tenth of 32767. The RMS of such a sine is 0.1/√2, and
                    // 20·log10(0.1/√2) ≈ −23.0, the level asserted below. At 48000 Hz one cycle
                    // spans 48 samples.
                    audioData[offsetInShorts + index] = (3276.7 * sin(2 * PI * 1000 * sample++ / 48000)).toInt().toShort()
                }
                return sizeInShorts
            }
        })
        host = Host()
    }

    @Test
    fun measuresTheToneAndCalibrates() {
        val raw = JSONObject(save(open()) as String)
        assertEquals(-23.0, raw.getDouble("average"), .1)
        assertFalse(raw.getBoolean("calibrated"))
        val bands = raw.getJSONObject("bands")
        // The tone's own band must stand more than 20 dB above every other octave band.
        NoiseDsp.centers.filter { it != 1000.0 }.forEach { assertTrue(bands.getDouble("1000") > bands.getDouble("${it.toInt()}") + 20) }

        val opened = open()
        // Calibrating to a typed 60 dB against a session at −23 gives an offset of 60 − (−23) =
        // 83, so the saved average reads 60.
        val calibrated = JSONObject(save(opened) { screen ->
            screen.window.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>().single().setText("60")
            screen.press("Kalibro")
            // Turning the phone keeps the measurement and its calibration.
            val turned = Configuration(screen.resources.configuration)
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE
            // The turn comes after calibrating, so the saved result shows that both the session
            // and the offset outlived it.
            opened.second.configurationChange(turned)
        } as String)
        assertTrue(calibrated.getBoolean("calibrated"))
        assertEquals(60.0, calibrated.getDouble("average"), .1)
        assertEquals(83.0, calibrated.getDouble("offset"), .1)
    }

    @Test
    fun manualBackAndCancel() {
        val (manual, screen) = open()
        screen.get().press("Fut vlerat manualisht")
        host.close(screen)
        // The manual choice comes back here as JSON text, not as a map.
        assertEquals("{\"manual\":true}", manual.value)

        // Both back and the module's cancel must resolve the call to null.
        listOf<(NoiseMeterActivity) -> Unit>({ it.pressBack() }, { host.call("ArkiProNoise", "cancel") }).forEach { leave ->
            val (promise, opened) = open()
            leave(opened.get())
            host.close(opened)
            assertTrue(promise.settled)
            assertNull(promise.value)
        }
    }

    @Test
    fun refusesWhileOpenAndWithoutTheMicrophone() {
        val (first, screen) = open()
        // A second open while one screen is pending is refused with E_BUSY, and the first call
        // stays unsettled.
        assertEquals("E_BUSY", host.call("ArkiProNoise", "open").code)
        assertFalse(first.settled)
        screen.get().pressBack()
        host.close(screen)

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Without the permission the screen ends itself cancelled once resumed, and the call
        // resolves to null.
        val promise = host.call("ArkiProNoise", "open")
        host.close(host.open(NoiseMeterActivity::class.java))
        assertTrue(promise.settled)
        assertNull(promise.value)

        // A microphone that can't be read leaves no figures to show, calibrate or save.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every read throws, so the recorder stops before any window is added and the session
        // stays empty.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int =
                throw IllegalStateException("no microphone")
        })
        val (unread, silent) = open()
        // Pressing both buttons with no windows must show no Infinity anywhere, and must neither
        // finish the screen nor settle the call.
        listOf("Kalibro", "Ruaj matjen").forEach { silent.get().press(it) }
        val shown = ArrayList<View>()
        silent.get().window.decorView.findViewsWithText(shown, "Infinity", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(shown.isEmpty())
        assertFalse(silent.get().isFinishing || unread.settled)
    }

    /**
     * The screen opened must be the one the module asked for, and the call stays pending until
     * that screen is closed.
     */
    private fun open() = host.call("ArkiProNoise", "open") to host.open(NoiseMeterActivity::class.java)

    /** Waits until the screen shows the session's figures, does what is asked, then saves. */
    private fun save(opened: Pair<JavaScriptPromise, ActivityController<NoiseMeterActivity>>, before: (NoiseMeterActivity) -> Unit = {}): Any? {
        val (promise, screen) = opened
        val shown = ArrayList<View>()
        // Up to 500 rounds of 10 ms, about 5 s, because the recorder runs in real time. Each idle
        // runs whatever update it has posted.
        for (attempt in 1..500) {
            Thread.sleep(10)
            Host.idle()
            // Mesatarja appears only once the session holds a window, so finding it means there
            // are figures to save.
            screen.get().window.decorView.findViewsWithText(shown, "Mesatarja", View.FIND_VIEWS_WITH_TEXT)
            if (shown.isNotEmpty()) break
        }
        assertTrue(shown.isNotEmpty())
        // before acts on the live screen after figures exist and before the save.
        before(screen.get())
        screen.get().press("Ruaj matjen")
        // close checks that the screen finished itself, then hands its result back so the promise
        // settles.
        host.close(screen)
        return promise.value
    }
}
