/*
 * Returns the index of the first hit usable as the next wall anchor, or null if none qualifies. A
 * hit must be tracked, inside the polygon, finite, 0.25–12 m away and not UNSUPPORTED. The anchor
 * count then decides which surfaces are allowed and which WallGeometry check must pass.
 */
package al.arkipro.arcore

object CapturePolicy {
    fun select(hits: List<CaptureCandidate>, anchors: List<WallPoint>): Int? = hits.indices.firstOrNull { index ->
        val hit = hits[index]
        if (!hit.tracking || !hit.insidePolygon || !hit.point.finite() ||
            hit.distance !in 0.25..12.0 || hit.source == HitSource.UNSUPPORTED
        ) return@firstOrNull false
        try {
            // With three or more anchors nothing is accepted. A geometry check that throws
            // IllegalArgumentException counts as a rejection.
            when (anchors.size) {
                0 -> hit.source != HitSource.CEILING
                1 -> {
                    WallGeometry.baseline(anchors[0], hit.point)
                    hit.source != HitSource.CEILING
                }
                2 -> {
                    WallGeometry.measure(anchors[0], anchors[1], hit.point)
                    hit.source != HitSource.FLOOR
                }
                else -> false
            }
        } catch (_: IllegalArgumentException) {
            false
        }
    }
}
