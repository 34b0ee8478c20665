/*
 * Reports when successive points have held still long enough to capture. That means at least 8
 * samples, all within 0.025 of each other, spanning at least 250,000,000 timestamp units.
 */
package al.arkipro.arcore

class CaptureStability {
    private val samples = ArrayDeque<Pair<Long, WallPoint>>()

    fun reset() = samples.clear()

    fun add(timestamp: Long, point: WallPoint?): Boolean {
        // A null or non-finite point, a non-positive timestamp, or a timestamp earlier than the
        // last one clears the window.
        if (point == null || !point.finite() || timestamp <= 0L || (samples.lastOrNull()?.first?.let { timestamp < it } == true)) {
            reset()
            return false
        }
        // A repeated timestamp adds nothing and just re-reports readiness.
        if (samples.lastOrNull()?.first == timestamp) return ready()
        // Any earlier sample too far from the new point restarts the window
        if (samples.any { (_, previous) -> previous.minus(point).length() > 0.025 }) reset()
        samples.addLast(timestamp to point)
        // Keeps at most the 48 newest samples.
        while (samples.size > 48) samples.removeFirst()
        return ready()
    }

    private fun ready(): Boolean =
        samples.size >= 8 && samples.last().first - samples.first().first >= 250_000_000L
}
