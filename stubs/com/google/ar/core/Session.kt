/*
 * Stand-in for ARCore's Session and Config (ARCore can't be had here): each update() takes a
 * frame of SimulatedScene, the room that a test or the example sets up.
 */
package com.google.ar.core

import android.content.Context
import com.google.ar.core.exceptions.SessionPausedException

class Session(context: Context) {
    private var config = Config(this)
    private var resumed = false
    private var width = 1
    private var height = 1

    fun isDepthModeSupported(mode: Config.DepthMode) = mode == Config.DepthMode.DISABLED || SimulatedScene.depth

    fun configure(config: Config) {
        this.config = config
    }

    fun resume() {
        resumed = true
    }

    fun pause() {
        resumed = false
    }

    fun close() = pause()

    fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** The camera image has no texture to go to here. */
    fun setCameraTextureName(textureId: Int) = Unit

    fun update(): Frame {
        if (!resumed) throw SessionPausedException()
        return Frame(width, height, config.depthMode == Config.DepthMode.AUTOMATIC && SimulatedScene.depth)
    }
}

class Config(session: Session) {
    enum class PlaneFindingMode { HORIZONTAL_AND_VERTICAL }
    enum class FocusMode { AUTO }
    enum class UpdateMode { LATEST_CAMERA_IMAGE }
    enum class DepthMode { DISABLED, AUTOMATIC }

    var planeFindingMode = PlaneFindingMode.HORIZONTAL_AND_VERTICAL
    var focusMode = FocusMode.AUTO
    var updateMode = UpdateMode.LATEST_CAMERA_IMAGE
    var depthMode = DepthMode.DISABLED
}
