/*
 * Not part of ARCore: the room that the ARCore stand-in's phone camera sees, set by a test or the
 * example. Session.update() takes a frame of it; distances are in metres and y is up.
 */
package com.google.ar.core

import kotlin.math.sqrt

object SimulatedScene {
    /** Walls are VERTICAL planes, the floor HORIZONTAL_UPWARD_FACING, the ceiling HORIZONTAL_DOWNWARD_FACING. */
    val planes = mutableListOf<Plane>()

    /** Where the camera is and the point it looks at. */
    var eye = doubleArrayOf(0.0, 1.5, 0.0)
    var target = doubleArrayOf(0.0, 1.5, -1.0)

    /** Whether the device has depth (Config.DepthMode.AUTOMATIC). */
    var depth = false

    /** Why tracking is lost, or null while the camera tracks. */
    var lost: TrackingFailureReason? = null
}

internal operator fun DoubleArray.plus(other: DoubleArray) = DoubleArray(3) { this[it] + other[it] }

internal operator fun DoubleArray.minus(other: DoubleArray) = DoubleArray(3) { this[it] - other[it] }

internal operator fun DoubleArray.times(factor: Double) = DoubleArray(3) { this[it] * factor }

internal infix fun DoubleArray.dot(other: DoubleArray) = (0..2).sumOf { this[it] * other[it] }

internal infix fun DoubleArray.cross(other: DoubleArray) = doubleArrayOf(
    this[1] * other[2] - this[2] * other[1],
    this[2] * other[0] - this[0] * other[2],
    this[0] * other[1] - this[1] * other[0],
)

internal fun DoubleArray.unit() = this * (1.0 / sqrt(this dot this))
