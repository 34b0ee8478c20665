/*
 * Tests NoiseDsp on synthetic 48 kHz tones and fixed arrays: window levels with DC removed and
 * clipping flagged, Session averages, octave spectrum levels, and offset's refusal of bad
 * calibration readings.
 */
package al.arkipro.arcore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin

class NoiseDspTest {
    /**
     * 4800 samples are 0.1 s at 48 kHz; amplitude is a fraction of 32767, and dc is added in
     * sample units before truncation to Short.
     */
    private fun tone(hz: Double, amplitude: Double, dc: Int = 0, count: Int = 4800) =
        ShortArray(count) { (dc + amplitude * 32767 * sin(2 * PI * hz * it / 48000)).toInt().toShort() }

    @Test
    fun windowRemovesDcAndFlagsClipping() {
        // A sine at 0.1 of full scale has RMS 0.1/√2 ≈ 0.0707, and 20·log10 of that is about -23.0
        // dB; adding dc 8000 must leave it unchanged.
        assertEquals(-23.0, NoiseDsp.window(tone(1000.0, .1)).db, .05)
        val offCentre = NoiseDsp.window(tone(1000.0, .1, dc = 8000))
        assertEquals(-23.0, offCentre.db, .05)
        assertFalse(offCentre.clipped)
        // Alternating ±32767 has an RMS of full scale, so it reads 0 dB, and it counts as clipped;
        // silence reads as the -160 dB floor.
        val square = NoiseDsp.window(ShortArray(480) { if (it % 2 == 0) 32767 else -32767 })
        assertEquals(0.0, square.db, .01)
        assertTrue(square.clipped)
        assertEquals(-160.0, NoiseDsp.window(ShortArray(100)).db, 0.0)
        // Only the first count samples count.
        assertEquals(-160.0, NoiseDsp.window(ShortArray(200) { if (it < 100) 0 else 32767 }, 100).db, 0.0)
        assertThrows(IllegalArgumentException::class.java) { NoiseDsp.window(ShortArray(10), 11) }
    }

    @Test
    fun sessionAveragesEnergyByCountAndSpreadsByWindow() {
        val session = NoiseDsp.Session()
        assertEquals(-160.0, session.average, 0.0)
        session.add(NoiseDsp.Window(-10.0, false), 3)
        assertEquals(0.0, session.spread, 0.0)
        session.add(NoiseDsp.Window(-20.0, true), 1)
        session.add(NoiseDsp.Window(-30.0, false), 1)
        // Energies 10^(dB/10) are weighted by sample count: (3×0.1 + 0.01 + 0.001) / 5. Spread
        // ignores counts: 10 is the sample standard deviation of -10, -20 and -30.
        assertEquals(10 * log10((3 * .1 + .01 + .001) / 5), session.average, 1e-9)
        assertEquals(listOf(-30.0, -10.0, 3.0), listOf(session.minimum, session.maximum, session.windows.toDouble()))
        assertEquals(10.0, session.spread, 1e-9)
        assertTrue(session.clipped)
        assertThrows(IllegalArgumentException::class.java) { session.add(NoiseDsp.Window(Double.NaN, false), 1) }
        assertThrows(IllegalArgumentException::class.java) { session.add(NoiseDsp.Window(-10.0, false), 0) }
    }

    @Test
    fun spectrumPutsATonesPowerInItsOctave() {
        // Bands 0, 4 and 7 hold 63 Hz, 1 kHz and 8 kHz; each tone must read -23 dB there and at
        // least 30 dB lower in bands past its neighbours.
        listOf(63.0 to 0, 1000.0 to 4, 8000.0 to 7).forEach { (hz, band) ->
            val levels = NoiseDsp.spectrum(tone(hz, .1), 48000)
            assertEquals(-23.0, levels[band], .5)
            levels.indices.filter { it != band && Math.abs(it - band) > 1 }.forEach { assertTrue(levels[it] < levels[band] - 30) }
        }
        assertThrows(IllegalArgumentException::class.java) { NoiseDsp.spectrum(ShortArray(2047), 48000) }
    }

    @Test
    fun offsetRefusesUnsteadyClippedAndOutOfRangeReadings() {
        // The correction is reference minus raw: 60 − (−40) = 100. Each refused row breaks one
        // limit, and clipped is coded as 1.0 so that every row is a list of Doubles.
        assertEquals(100.0, NoiseDsp.offset(-40.0, 60.0, 3.0, false), 0.0)
        listOf(
            listOf(-40.0, 60.0, 3.1, 0.0), listOf(-40.0, 60.0, 1.0, 1.0), listOf(-91.0, 60.0, 1.0, 0.0),
            listOf(-2.0, 60.0, 1.0, 0.0), listOf(-40.0, 29.0, 1.0, 0.0), listOf(-40.0, 101.0, 1.0, 0.0), listOf(-40.0, Double.NaN, 1.0, 0.0),
        ).forEach { (raw, reference, spread, clipped) ->
            assertThrows(IllegalArgumentException::class.java) { NoiseDsp.offset(raw, reference, spread, clipped == 1.0) }
        }
    }
}
