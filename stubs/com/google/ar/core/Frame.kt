/*
 * Stand-in for ARCore's Frame, Camera and HitResult (ARCore can't be had here): a frame is the
 * simulated camera's view of SimulatedScene at the Android clock's time. Hit tests cast the ray
 * through a pixel of the display geometry; the view and projection matrices agree with that ray.
 */
package com.google.ar.core

import android.opengl.Matrix
import android.os.SystemClock
import java.nio.FloatBuffer
import kotlin.math.sqrt
import kotlin.math.tan

class Frame internal constructor(private val width: Int, private val height: Int, private val depth: Boolean) {
    private val planes = SimulatedScene.planes.toList()
    val timestamp = SystemClock.elapsedRealtimeNanos()
    val camera = Camera(SimulatedScene.eye.copyOf(), SimulatedScene.target.copyOf(), width.toFloat() / height, SimulatedScene.lost)

    /** Hits on the planes' whole extent, nearest first; with depth, the nearest surface inside a plane's bounds also as a DepthPoint. */
    fun hitTest(x: Float, y: Float): List<HitResult> {
        if (camera.trackingState != TrackingState.TRACKING) return emptyList()
        val direction = camera.ray(2.0 * x / width - 1, 1 - 2.0 * y / height)
        val hits = planes.mapNotNull { plane ->
            plane.along(camera.eye, direction)?.let { t ->
                val point = camera.eye + direction * t
                HitResult(plane, Pose(point), (t * sqrt(direction dot direction)).toFloat())
            }
        }.sortedBy { it.distance }
        val surface = hits.firstOrNull { (it.trackable as Plane).isPoseInPolygon(it.hitPose) }
        return if (depth && surface != null) listOf(HitResult(DepthPoint(), surface.hitPose, surface.distance)) + hits else hits
    }

    /** Maps normalized device coordinates (x, y pairs) to normalized texture coordinates, origin at the top left. */
    fun transformCoordinates2d(inputType: Coordinates2d, input: FloatBuffer, outputType: Coordinates2d, output: FloatBuffer) {
        for (index in 0 until input.remaining()) {
            val value = input.get(input.position() + index)
            output.put(output.position() + index, if (index % 2 == 0) (value + 1f) / 2f else (1f - value) / 2f)
        }
    }
}

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED }

class Camera internal constructor(
    internal val eye: DoubleArray,
    private val target: DoubleArray,
    private val aspect: Float,
    lost: TrackingFailureReason?,
) {
    val trackingState = if (lost == null) TrackingState.TRACKING else TrackingState.PAUSED
    val trackingFailureReason = lost ?: TrackingFailureReason.NONE

    fun getViewMatrix(matrix: FloatArray, offset: Int) = Matrix.setLookAtM(
        matrix, offset,
        eye[0].toFloat(), eye[1].toFloat(), eye[2].toFloat(),
        target[0].toFloat(), target[1].toFloat(), target[2].toFloat(),
        0f, 1f, 0f,
    )

    fun getProjectionMatrix(matrix: FloatArray, offset: Int, near: Float, far: Float) =
        Matrix.perspectiveM(matrix, offset, FIELD_OF_VIEW, aspect, near, far)

    /** The direction through a point in normalized device coordinates, as getViewMatrix and getProjectionMatrix see it. */
    internal fun ray(x: Double, y: Double): DoubleArray {
        val forward = (target - eye).unit()
        val right = (forward cross doubleArrayOf(0.0, 1.0, 0.0)).unit()
        val up = right cross forward
        val half = tan(Math.toRadians(FIELD_OF_VIEW / 2.0))
        return forward + right * (x * half * aspect) + up * (y * half)
    }

    private companion object {
        /** Vertical field of view in degrees. */
        const val FIELD_OF_VIEW = 60f
    }
}

class HitResult internal constructor(val trackable: Trackable, val hitPose: Pose, val distance: Float) {
    fun createAnchor() = Anchor(hitPose)
}
