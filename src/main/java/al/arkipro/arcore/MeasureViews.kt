package al.arkipro.arcore

import android.app.Activity
import android.graphics.Color
import android.widget.Button
import android.widget.TextView
import kotlin.math.roundToInt

/*
 * The views that the measuring screens build their layouts from in code.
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
