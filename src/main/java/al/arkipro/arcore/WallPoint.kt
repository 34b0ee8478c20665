package al.arkipro.arcore

import kotlin.math.sqrt

/**
 * A point or a difference of points in ARCore world space, in metres; y is vertical.
 */
data class WallPoint(val x: Double, val y: Double, val z: Double) {
    /** ARCore poses give their translation as floats. */
    constructor(x: Float, y: Float, z: Float) : this(x.toDouble(), y.toDouble(), z.toDouble())

    fun finite() = x.isFinite() && y.isFinite() && z.isFinite()

    operator fun minus(other: WallPoint) = WallPoint(x - other.x, y - other.y, z - other.z)

    fun length() = sqrt(x * x + y * y + z * z)
}
