/*
 * Measures sound levels from 16-bit PCM. window() gives one buffer's mean-removed power level in
 * dB relative to full scale, plus a clipping flag. Session accumulates these window results into
 * an energy average, a minimum, a maximum and a spread. spectrum() returns octave-band levels from
 * one 2048-point FFT. offset() turns a measured level and a reference level into a calibration
 * offset.
 */
package al.arkipro.arcore

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object NoiseDsp {
    /**
     * Octave band centres in Hz; each band spans fc/√2 up to fc·√2.
     */
    val centers = doubleArrayOf(63.0, 125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0)

    data class Window(val db: Double, val clipped: Boolean)

    class Session {
        var minimum = Double.POSITIVE_INFINITY; private set
        var maximum = Double.NEGATIVE_INFINITY; private set
        var windows = 0; private set
        var clipped = false; private set
        private var energy = 0.0
        var samples = 0L; private set
        private var mean = 0.0; private var m2 = 0.0
        // Averages energy weighted by sample count, not dB. For example, equal counts at −20 and
        // −40 give energies 0.01 and 0.0001, mean 0.00505, so about −23.0 dB. An empty session
        // reports −160.
        val average get() = if (samples == 0L) -160.0 else 10.0 * log10((energy / samples).coerceAtLeast(1e-16))
        // The sample standard deviation of the window dB values, unweighted by count.
        val spread get() = if (windows < 2) 0.0 else sqrt(m2 / (windows - 1))
        fun add(w: Window, count: Int) {
            require(count > 0 && w.db.isFinite())
            energy += 10.0.pow(w.db / 10.0) * count; samples += count
            minimum = min(minimum, w.db); maximum = max(maximum, w.db); clipped = clipped || w.clipped
            // Welford running variance of the window levels
            windows += 1; val d = w.db - mean; mean += d / windows; m2 += d * (w.db - mean)
        }
    }

    fun window(samples: ShortArray, count: Int = samples.size): Window {
        require(count in 1..samples.size)
        var sum = 0.0
        // Dividing by 32768 maps full-scale samples into [−1, 1).
        for (i in 0 until count) sum += samples[i] / 32768.0
        val m = sum / count; var e = 0.0; var hot = false
        for (i in 0 until count) {
            val x = samples[i] / 32768.0; e += (x - m).pow(2); hot = hot || abs(x) >= 0.99
        }
        // The 1e-16 floor makes silence read −160 dB, the same value as an empty Session.
        return Window(10.0 * log10((e / count).coerceAtLeast(1e-16)), hot)
    }

    fun spectrum(pcm: ShortArray, sampleRate: Int): DoubleArray {
        val n = 2048
        // Only the first 2048 samples are used. n must stay a power of two for the radix-2 loops
        // below.
        require(pcm.size >= n && sampleRate > 0)
        val real = DoubleArray(n); val imag = DoubleArray(n)
        var mean = 0.0
        for (i in 0 until n) mean += pcm[i] / 32768.0
        mean /= n
        var win = 0.0
        // Hann window applied to the mean-removed samples
        for (i in 0 until n) {
            // The summed squared window normalises band power for the energy the Hann taper
            // removes.
            val w = .5 - .5 * cos(2 * PI * i / (n - 1)); win += w * w
            real[i] = (pcm[i] / 32768.0 - mean) * w
        }
        // Bit-reversal permutation
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { val t = real[i]; real[i] = real[j]; real[j] = t }
        }
        // Iterative radix-2 FFT
        var len = 2
        while (len <= n) {
            val angle = -2 * PI / len; val wr = cos(angle); val wi = sin(angle)
            for (start in 0 until n step len) {
                var cr = 1.0; var ci = 0.0; val half = len / 2
                for (k in 0 until half) {
                    val a = start + k; val b = a + half
                    val tr = real[b] * cr - imag[b] * ci; val ti = real[b] * ci + imag[b] * cr
                    real[b] = real[a] - tr; imag[b] = imag[a] - ti
                    real[a] += tr; imag[a] += ti
                    // Rotates the twiddle factor by recurrence instead of calling cos/sin for
                    // every k.
                    val ncr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = ncr
                }
            }
            len = len shl 1
        }
        // Power per octave band around each center frequency
        return centers.map { fc ->
            var p = 0.0
            for (k in 1 until n / 2) {
                val f = k.toDouble() * sampleRate / n
                // The factor 2 folds in negative frequencies. At 48000 Hz, bins are 23.4375 Hz
                // apart, so the 1000 Hz band (707.1–1414.2 Hz) sums bins 31 to 60. Bands above
                // Nyquist stay empty and read −160.
                if (f >= fc / sqrt(2.0) && f < fc * sqrt(2.0)) p += 2 * (real[k] * real[k] + imag[k] * imag[k]) / (n * win)
            }
            10 * log10(p.coerceAtLeast(1e-16))
        }.toDoubleArray()
    }

    /**
     * Requires a finite, unclipped measurement between −90 and −3 dB, a reference of 30–100 and a
     * spread of at most 3. For example, raw −40 and reference 70 give 110, while raw −80 and
     * reference 90 give 170, which fails the 160 limit.
     */
    fun offset(raw: Double, reference: Double, spread: Double, clipped: Boolean): Double {
        require(raw.isFinite() && reference.isFinite() && spread.isFinite() &&
            raw in -90.0..-3.0 && reference in 30.0..100.0 && spread <= 3.0 && !clipped
        )
        return (reference - raw).also { require(it in 0.0..160.0) }
    }
}
