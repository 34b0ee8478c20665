/*
 * One surface hit offered for capture, with its range and tracking flags.
 */
package al.arkipro.arcore

data class CaptureCandidate(
    val point: WallPoint,
    val distance: Double,
    val source: HitSource,
    val tracking: Boolean,
    val insidePolygon: Boolean = true
)
