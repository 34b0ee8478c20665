/*
 * Stand-in for ARCore's trackables, anchors and poses (ARCore can't be had here). A plane is a
 * rectangle of the simulated room: origin, then its two edges u and v.
 */
package com.google.ar.core

import kotlin.math.abs
import kotlin.math.sqrt

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason { NONE, INSUFFICIENT_LIGHT, EXCESSIVE_MOTION, INSUFFICIENT_FEATURES }

interface Trackable {
    val trackingState: TrackingState
}

class Plane(val type: Type, private val origin: DoubleArray, private val u: DoubleArray, private val v: DoubleArray) : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING, VERTICAL }

    override val trackingState = TrackingState.TRACKING

    /** Inside the rectangle, its edges counted to a millimetre. */
    fun isPoseInPolygon(pose: Pose): Boolean {
        val offset = doubleArrayOf(pose.tx().toDouble(), pose.ty().toDouble(), pose.tz().toDouble()) - origin
        return listOf(u, v).all { edge ->
            val length = sqrt(edge dot edge)
            (offset dot edge) / length in -0.001..length + 0.001
        }
    }

    /** How far along the ray from eye the plane's extent lies, or null when it lies behind or the ray runs parallel. */
    internal fun along(eye: DoubleArray, direction: DoubleArray): Double? {
        val normal = u cross v
        val facing = direction dot normal
        if (abs(facing) < 1e-9) return null
        return (((origin - eye) dot normal) / facing).takeIf { it > 0 }
    }
}

class Point internal constructor(val orientationMode: OrientationMode) : Trackable {
    enum class OrientationMode { INITIALIZED_TO_IDENTITY, ESTIMATED_SURFACE_NORMAL }

    override val trackingState = TrackingState.TRACKING
}

class DepthPoint internal constructor() : Trackable {
    override val trackingState = TrackingState.TRACKING
}

/** Keeps the pose it was made at; detach stops it. */
class Anchor internal constructor(val pose: Pose) {
    var trackingState = TrackingState.TRACKING
        private set

    fun detach() {
        trackingState = TrackingState.STOPPED
    }
}

/** A translation in metres; a point measurement needs no rotation. */
class Pose internal constructor(point: DoubleArray) {
    private val translation = FloatArray(3) { point[it].toFloat() }

    fun tx() = translation[0]

    fun ty() = translation[1]

    fun tz() = translation[2]
}
