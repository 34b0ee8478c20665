package al.arkipro.arcore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {
    private val a = WallPoint(0.0, 0.0, 0.0)
    private val b = WallPoint(4.0, 0.02, 0.0)

    private fun hit(point: WallPoint, source: HitSource = HitSource.WALL, distance: Double = 2.0, tracking: Boolean = true, inside: Boolean = true) =
        CaptureCandidate(point, distance, source, tracking, inside)

    @Test
    fun wallMeasureTakesCAboveBWithinALengthScaledTolerance() {
        val measured = WallGeometry.measure(a, b, WallPoint(4.079, 2.61, 0.0))
        assertEquals(4.0, measured.width, 1e-9)
        assertEquals(2.6, measured.height, 1e-9)
        listOf(
            WallPoint(4.09, 2.61, 0.0) to "Pika C duhet të jetë te tavani, pikërisht sipër pikës B.",
            WallPoint(4.0, 0.9, 0.0) to "Lartësia duhet të jetë 1–8 m. Shënjo tavanin mbi B.",
            WallPoint(4.0, 8.2, 0.0) to "Lartësia duhet të jetë 1–8 m. Shënjo tavanin mbi B.",
            WallPoint(Double.NaN, 2.6, 0.0) to "Pika e tavanit është e pavlefshme.",
        ).forEach { (c, message) -> assertEquals(message, assertThrows(IllegalArgumentException::class.java) { WallGeometry.measure(a, b, c) }.message) }
        // A short wall still allows 5 cm, a long one at most 10 cm.
        WallGeometry.measure(a, WallPoint(1.0, 0.0, 0.0), WallPoint(1.0, 2.5, 0.05))
        assertThrows(IllegalArgumentException::class.java) { WallGeometry.measure(a, WallPoint(10.0, 0.0, 0.0), WallPoint(10.0, 2.5, 0.11)) }
    }

    @Test
    fun baselineRefusesShortLongUnlevelAndInvalidBases() {
        assertEquals(5.0, WallGeometry.baseline(a, WallPoint(3.0, 0.05, 4.0)), 1e-9)
        listOf(WallPoint(0.1, 0.0, 0.1), WallPoint(30.1, 0.0, 0.0), WallPoint(2.0, 0.06, 0.0), WallPoint(2.0, Double.POSITIVE_INFINITY, 0.0)).forEach {
            assertThrows(IllegalArgumentException::class.java) { WallGeometry.baseline(a, it) }
        }
    }

    @Test
    fun rectangleAndGridFollowTheMeasuredWall() {
        val c = WallPoint(4.0, 2.51, 0.0)
        assertEquals(
            listOf(WallPoint(0.0, 0.01, 0.0), WallPoint(4.0, 0.01, 0.0), WallPoint(4.0, 2.51, 0.0), WallPoint(0.0, 2.51, 0.0)),
            WallGeometry.rectangle(a, b, c),
        )
        val grid = WallGeometry.grid(a, b, c)
        assertEquals(16, grid.size)
        // Each pair is one line: the first crosses the wall upright at a fifth of its width, the second runs across at a fifth of its height.
        assertEquals(listOf(WallPoint(0.8, 0.01, 0.0), WallPoint(0.8, 2.51, 0.0)), grid.subList(0, 2))
        assertEquals(listOf(0.0, 0.51, 4.0, 0.51), grid.subList(2, 4).flatMap { listOf(it.x, it.y) }.map { Math.round(it * 100) / 100.0 })
    }

    @Test
    fun distanceMeasureAndItsSelection() {
        assertEquals(3.0, DistanceGeometry.measure(a, WallPoint(1.0, 2.0, 2.0)), 1e-9)
        listOf(WallPoint(0.005, 0.0, 0.0), WallPoint(31.0, 0.0, 0.0), WallPoint(Double.NaN, 0.0, 0.0)).forEach {
            assertThrows(IllegalArgumentException::class.java) { DistanceGeometry.measure(a, it) }
        }
        val far = WallPoint(2.0, 1.0, 0.0)
        val refused = listOf(
            hit(far, distance = 0.14), hit(far, tracking = false), hit(far, inside = false),
            hit(far, HitSource.UNSUPPORTED), hit(WallPoint(Double.NaN, 0.0, 0.0)),
        )
        assertEquals(5, DistanceGeometry.select(refused + hit(far, HitSource.CEILING, distance = 0.15), emptyList()))
        // With A placed, a hit on A itself is refused; with A and B, nothing is taken.
        assertEquals(1, DistanceGeometry.select(listOf(hit(a), hit(far)), listOf(a)))
        assertNull(DistanceGeometry.select(listOf(hit(far)), listOf(a, b)))
    }

    @Test
    fun capturePolicyFollowsTheStepOfTheWall() {
        val ceiling = hit(WallPoint(4.0, 2.6, 0.0), HitSource.CEILING)
        val floor = hit(WallPoint(4.0, 0.0, 0.0), HitSource.FLOOR)
        assertEquals(1, CapturePolicy.select(listOf(ceiling, floor), emptyList()))
        assertNull(CapturePolicy.select(listOf(floor.copy(distance = 0.24), floor.copy(distance = 12.1), floor.copy(source = HitSource.UNSUPPORTED)), emptyList()))
        // B must be level with A and not on the ceiling.
        assertEquals(2, CapturePolicy.select(listOf(ceiling, hit(WallPoint(4.0, 0.3, 0.0)), floor), listOf(a)))
        // C must be above B and not on the floor.
        assertEquals(2, CapturePolicy.select(listOf(floor, hit(WallPoint(3.0, 2.6, 0.0)), ceiling), listOf(a, b)))
        assertNull(CapturePolicy.select(listOf(ceiling), listOf(a, b, ceiling.point)))
    }

    @Test
    fun stabilityWantsEightCloseSamplesOverAQuarterSecond() {
        val stability = CaptureStability()
        val still = WallPoint(1.0, 1.0, 1.0)
        assertFalse((1..7).map { stability.add(it * 50_000_000L, still) }.any { it })
        // A repeated time counts once; the eighth sample, within 2.5 cm, makes it ready.
        assertFalse(stability.add(350_000_000L, still))
        assertTrue(stability.add(400_000_000L, WallPoint(1.02, 1.0, 1.0)))
        // A time going back, a lost point or a jump starts over.
        assertFalse(stability.add(390_000_000L, still))
        listOf<WallPoint?>(null, WallPoint(1.03, 1.0, 1.0)).forEach { broken ->
            (1..8).forEach { stability.add(it * 50_000_000L, still) }
            assertFalse(stability.add(450_000_000L, broken))
            assertFalse(stability.add(500_000_000L, still))
        }
        // Eight samples over less than 250 ms are not enough.
        stability.reset()
        assertFalse((1..8).map { stability.add(it * 30_000_000L, still) }.any { it })
    }
}
