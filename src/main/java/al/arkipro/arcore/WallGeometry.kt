/*
 * Checks three measured 3D points for a wall and turns them into the wall's size, corner rectangle
 * and edge grid points. A and B are the two ends of the wall's base and C is a ceiling point above
 * B. Horizontal distances use x and z, while y is height. Each function builds on the previous one
 * (grid, then rectangle, then measure, then baseline), so every result has passed all checks. Bad
 * input throws IllegalArgumentException with a message for the user.
 */
package al.arkipro.arcore

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

object WallGeometry {
    fun baseline(a: WallPoint, b: WallPoint): Double {
        if (!a.finite() || !b.finite()) throw IllegalArgumentException("Pika të pavlefshme. Rifillo matjen.")
        val length = hypot(b.x - a.x, b.z - a.z)
        if (length !in 0.2..30.0) throw IllegalArgumentException("Dy skajet duhet të jenë 0.2–30 m larg.")
        if (abs(b.y - a.y) > 0.05) throw IllegalArgumentException("Pikat A dhe B duhet të jenë në të njëjtën lartësi te baza e murit.")
        return length
    }

    fun measure(a: WallPoint, b: WallPoint, c: WallPoint): WallDimensions {
        val length = baseline(a, b)
        if (!c.finite()) throw IllegalArgumentException("Pika e tavanit është e pavlefshme.")
        // C must lie (horizontally) almost directly above B; tolerance scales with the wall length.
        val distanceFromB = hypot(c.x - b.x, c.z - b.z)
        // The allowed offset is 2% of the length, kept between 0.05 and 0.10 m. For example, a 3 m
        // wall allows 0.06 m, a 1 m wall allows 0.05 m, and a 10 m wall allows 0.10 m.
        if (distanceFromB > max(0.05, min(0.10, length * 0.02))) {
            throw IllegalArgumentException("Pika C duhet të jetë te tavani, pikërisht sipër pikës B.")
        }
        // Height is measured from the average base y, since baseline lets A and B differ by up to
        // 0.05 m.
        val height = c.y - (a.y + b.y) / 2.0
        if (height !in 1.0..8.0) throw IllegalArgumentException("Lartësia duhet të jetë 1–8 m. Shënjo tavanin mbi B.")
        return WallDimensions(length, height)
    }

    fun rectangle(a: WallPoint, b: WallPoint, c: WallPoint): List<WallPoint> {
        val dimensions = measure(a, b, c)
        // Both base corners are placed at one shared base height, and their x and z values are
        // kept.
        val baseY = (a.y + b.y) / 2.0
        return listOf(
            WallPoint(a.x, baseY, a.z), WallPoint(b.x, baseY, b.z),
            WallPoint(b.x, baseY + dimensions.height, b.z), WallPoint(a.x, baseY + dimensions.height, a.z)
        )
    }

    fun grid(a: WallPoint, b: WallPoint, c: WallPoint): List<WallPoint> {
        // The corners in order: base A, base B, top B, top A.
        val corners = rectangle(a, b, c)
        val result = mutableListOf<WallPoint>()
        // t runs 0.2, 0.4, 0.6, 0.8 along the base, top, A side and B side. That gives 16 points,
        // none of them corners.
        for (i in 1..4) {
            val t = i / 5.0
            result += interpolate(corners[0], corners[1], t)
            result += interpolate(corners[3], corners[2], t)
            result += interpolate(corners[0], corners[3], t)
            result += interpolate(corners[1], corners[2], t)
        }
        return result
    }

    private fun interpolate(start: WallPoint, end: WallPoint, amount: Double) = WallPoint(
        start.x + (end.x - start.x) * amount,
        start.y + (end.y - start.y) * amount,
        start.z + (end.z - start.z) * amount,
    )
}
