/*
 * Checks and measures straight distances between two 3D points and picks hits usable as their
 * endpoints.
 */
package al.arkipro.arcore

object DistanceGeometry {
    fun measure(a: WallPoint, b: WallPoint): Double {
        require(a.finite() && b.finite()) { "Pika 3D të pavlefshme. Rifillo matjen." }
        val distance = b.minus(a).length()
        // Both points must be finite and between 0.01 and 30 apart, otherwise
        // IllegalArgumentException.
        require(distance in 0.01..30.0) { "Zgjidh dy pika të ndryshme, 0.01–30 m larg." }
        return distance
    }

    fun select(hits: List<CaptureCandidate>, anchors: List<WallPoint>): Int? = hits.indices.firstOrNull { index ->
        val hit = hits[index]
        if (!hit.tracking || !hit.insidePolygon || !hit.point.finite() ||
            hit.distance !in 0.15..12.0 || hit.source == HitSource.UNSUPPORTED
        ) return@firstOrNull false
        // With no anchor any valid hit qualifies. With one anchor the hit must pass measure().
        // With two or more anchors nothing qualifies.
        anchors.size <= 1 && (anchors.isEmpty() || try {
            measure(anchors[0], hit.point); true
        } catch (_: IllegalArgumentException) {
            false
        })
    }
}
