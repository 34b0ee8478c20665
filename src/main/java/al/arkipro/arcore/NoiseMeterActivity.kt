/*
 * Measures room noise with the microphone. While the screen is resumed a recorder thread reads
 * mono 16-bit PCM at 48000 Hz in 100 ms windows; each window becomes a NoiseDsp.window added to
 * one NoiseDsp.Session, and the octave bands come from NoiseDsp.spectrum over the latest 2048
 * samples. A reading typed from a reference meter calibrates the offset that is added to every
 * level shown and returned. Saving returns the measurement as a JSON string in the "noise" extra.
 * finishWith lets exactly one result and finish happen, whichever thread or path gets there first.
 */
package al.arkipro.arcore

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class NoiseMeterActivity : Activity() {
    private lateinit var level: TextView
    private lateinit var summary: TextView
    private lateinit var bandLevels: TextView
    private lateinit var status: TextView
    private lateinit var reference: EditText

    /**
     * Set once by finishWith. After that, UI updates are dropped and onResume does nothing.
     */
    private val done = AtomicBoolean(false)

    /**
     * The recorder thread adds to it and the UI thread reads it; both hold its lock, which also
     * guards latest and bands.
     */
    private val session = NoiseDsp.Session()
    private var latest: NoiseDsp.Window? = null
    private var bands: DoubleArray? = null

    /**
     * Added to every level shown and returned; 0 until a calibration is accepted, so the levels are
     * dB of full scale until then.
     */
    private var offset = 0.0
    private var calibrated = false
    @Volatile private var recording = false
    private var recorder: Thread? = null

    /**
     * Set while an update is posted to the UI thread, so the recorder posts at most one at a time.
     */
    private val uiPosted = AtomicBoolean(false)

    /**
     * While elapsedRealtime is below this, the status line keeps the notice instead of the hint.
     */
    private var noticeUntil = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // Both back paths end as a cancelled result, as on the AR screen.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { finishWith() }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(0xFF09140F.toInt())
        val top = LinearLayout(this)
        top.gravity = Gravity.CENTER_VERTICAL
        top.setPadding(dp(16), dp(10), dp(16), dp(10))
        top.addView(button("‹ Mbrapa") { finishWith() })
        top.addView(text("MATËSI  /  ZHURMA", 18, Color.WHITE).apply { setPadding(dp(12), 0, 0, 0) })
        root.addView(top)

        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(dp(20), dp(16), dp(20), dp(14))
        level = text("— dBFS", 44, Color.WHITE)
        panel.addView(level)
        summary = text("", 14, 0xFFBBF7D0.toInt())
        panel.addView(summary)
        bandLevels = text("", 12, 0xFFCBD5E1.toInt())
        panel.addView(bandLevels)
        status = text(HINT, 13, 0xFFBBF7D0.toInt())
        panel.addView(status)
        reference = EditText(this).apply {
            hint = "Leximi i matësit referencë (dB)"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setTextColor(Color.WHITE)
            setHintTextColor(0xFF94A3B8.toInt())
        }
        panel.addView(reference)
        panel.addView(button("Kalibro") { calibrate() })
        panel.addView(
            button("Ruaj matjen") { save() }.apply { setBackgroundColor(0xFF166534.toInt()) },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(12) },
        )
        // Unlike the AR screen's, this manual choice is a RESULT_OK, the only code the module reads
        // it under.
        panel.addView(button("Fut vlerat manualisht") { finishWith(Intent().putExtra("manual", true), success = true) })
        val scroll = ScrollView(this)
        scroll.addView(panel)
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    /**
     * Starts the recorder thread, or ends cancelled without the microphone permission.
     */
    override fun onResume() {
        super.onResume()
        if (done.get()) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Lejo mikrofonin për matjen e zhurmës ose fut vlerat manualisht.", Toast.LENGTH_LONG).show()
            finishWith()
            return
        }
        recording = true
        recorder = Thread(::record, "noise-recorder").also { it.start() }
    }

    /**
     * Stops recording and waits for the thread, which releases the microphone. The session is
     * kept, so a measurement goes on after a pause.
     */
    override fun onPause() {
        recording = false
        recorder?.join()
        recorder = null
        super.onPause()
    }

    override fun onDestroy() {
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    @Deprecated("Android legacy back bridge enabled only for this activity")
    @Suppress("DEPRECATION")
    override fun onBackPressed() = finishWith()

    /**
     * Runs on the recorder thread until onPause. A microphone that can't be opened or read
     * becomes a notice and recording stops.
     */
    private fun record() {
        val buffer = ShortArray(WINDOW)
        val bufferBytes = max(
            AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            WINDOW * 2,
        )
        val audio = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes)
        try {
            audio.startRecording()
            while (recording) {
                val count = audio.read(buffer, 0, buffer.size)
                check(count >= 0) { "AudioRecord.read: $count" }
                if (count == 0) continue
                val window = NoiseDsp.window(buffer, count)
                val spectrum = if (count >= SPECTRUM) NoiseDsp.spectrum(buffer.copyOfRange(count - SPECTRUM, count), RATE) else null
                synchronized(session) {
                    session.add(window, count)
                    latest = window
                    if (spectrum != null) bands = spectrum
                }
                if (uiPosted.compareAndSet(false, true)) runOnUiThread {
                    uiPosted.set(false)
                    show()
                }
            }
        } catch (error: Exception) {
            runOnUiThread { inform("Mikrofoni nuk u lexua. Mbyll aplikacionet që e përdorin ose fut vlerat manualisht.") }
        } finally {
            audio.release()
        }
    }

    /**
     * Shows the live level, the session's figures and the bands, all with the offset added.
     */
    private fun show() {
        if (done.get()) return
        val unit = if (calibrated) "dB" else "dBFS"
        synchronized(session) {
            latest?.let { level.text = "%.1f %s".format(Locale.US, it.db + offset, unit) }
            // An empty session has no figures yet: its minimum and maximum are still infinite.
            if (session.windows > 0) summary.text = "Mesatarja %.1f · Min %.1f · Maks %.1f %s".format(
                Locale.US, session.average + offset, session.minimum + offset, session.maximum + offset, unit,
            ) + if (session.clipped) "\nSinjali u pre: largo telefonin nga burimi i zhurmës." else ""
            bands?.let { levels ->
                bandLevels.text = NoiseDsp.centers.indices.joinToString("   ") {
                    "%d Hz %.0f".format(Locale.US, NoiseDsp.centers[it].toInt(), levels[it] + offset)
                }
            }
        }
        if (SystemClock.elapsedRealtime() >= noticeUntil) status.text = HINT
    }

    /**
     * The typed reference and the session so far give the offset; NoiseDsp refuses a reading
     * outside its ranges, an unsteady one and a clipped one, and the refusal becomes a notice.
     */
    private fun calibrate() {
        val typed = reference.text.toString().replace(',', '.').toDoubleOrNull() ?: Double.NaN
        try {
            offset = synchronized(session) { NoiseDsp.offset(session.average, typed, session.spread, session.clipped) }
            calibrated = true
            inform("Kalibruar me %+.1f dB.".format(Locale.US, offset))
        } catch (error: IllegalArgumentException) {
            inform("Kalibrimi u refuzua: shkruaj 30–100 dB nga matësi referencë, me zhurmë të qëndrueshme dhe pa sinjal të prerë.")
        }
        show()
    }

    /**
     * Finishes with the session's figures, the offset added to each level; an empty session
     * becomes a notice.
     */
    private fun save() {
        val json = synchronized(session) {
            if (session.windows == 0) return@synchronized null
            val bandJson = JSONObject()
            bands?.forEachIndexed { index, db -> bandJson.put(NoiseDsp.centers[index].toInt().toString(), db + offset) }
            JSONObject()
                .put("version", 1)
                .put("method", "microphone")
                .put("average", session.average + offset)
                .put("minimum", session.minimum + offset)
                .put("maximum", session.maximum + offset)
                .put("spread", session.spread)
                .put("windows", session.windows)
                .put("clipped", session.clipped)
                .put("bands", bandJson)
                .put("offset", offset)
                .put("calibrated", calibrated)
                .toString()
        }
        if (json == null) inform("Ende nuk ka matje. Prit pak dhe provo sërish.")
        else finishWith(Intent().putExtra("noise", json), success = true)
    }

    /**
     * Shows a message for 3.5 s in place of the hint.
     */
    private fun inform(message: String) {
        status.text = message
        noticeUntil = SystemClock.elapsedRealtime() + 3_500
    }

    private fun finishWith(data: Intent? = null, success: Boolean = false) = finishOnce(done, data, success)

    companion object {
        private const val RATE = 48_000
        /** 100 ms of samples at RATE. */
        private const val WINDOW = 4_800
        private const val SPECTRUM = 2_048
        private const val HINT = "Mbaje telefonin pa lëvizur. Kalibro me një matës referencë që nivelet të jenë në dB."

        /**
         * Weak link to the latest created instance, so a static call can end it without keeping it
         * in memory.
         */
        private var current: WeakReference<NoiseMeterActivity>? = null

        /**
         * Does nothing if no instance is alive. Otherwise it ends that instance with a cancelled
         * result on its UI thread.
         */
        fun cancelActive() {
            val activity = current?.get() ?: return
            activity.runOnUiThread { activity.finishWith() }
        }
    }
}
