package al.arkipro.arcore

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.Button
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

/*
 * The views that the measuring screens build their layouts from in code, and the once-only finish
 * that both end with.
 */

/**
 * Rounds density-scaled dp to whole pixels. For example, dp(2) at density 2.75 is 5.5, which
 * rounds to 6.
 */
internal fun Activity.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

internal fun Activity.text(value: String, size: Int, color: Int): TextView = TextView(this).apply {
    text = value
    textSize = size.toFloat()
    setTextColor(color)
    setPadding(0, dp(5), 0, dp(5))
}

/**
 * Buttons run their action on the UI thread; actions that touch anchors queue themselves onto
 * the GL thread.
 */
internal fun Activity.button(label: String, action: () -> Unit): Button = Button(this).apply {
    text = label
    isAllCaps = false
    setTextColor(Color.WHITE)
    minHeight = dp(46)
    setBackgroundColor(0xFF1E4030.toInt())
    setOnClickListener { action() }
}

/**
 * The first call to flip done sets the result and finishes on the UI thread; later calls, from
 * any thread, return at once.
 */
internal fun Activity.finishOnce(done: AtomicBoolean, data: Intent?, success: Boolean) {
    if (!done.compareAndSet(false, true)) return
    runOnUiThread {
        setResult(if (success) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        finish()
    }
}
