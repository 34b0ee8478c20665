/*
 * Stand-in for ARCore's ArCoreApk (ARCore can't be had here): ARCore is supported and installed
 * on a device that declares the feature android.hardware.camera.ar, and unsupported elsewhere.
 */
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException

class ArCoreApk private constructor() {
    enum class Availability(val isSupported: Boolean, val isUnsupported: Boolean) {
        SUPPORTED_INSTALLED(true, false),
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false, true),
    }

    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    fun checkAvailability(context: Context): Availability =
        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AR)) Availability.SUPPORTED_INSTALLED
        else Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE

    fun checkAvailabilityAsync(context: Context, callback: (Availability) -> Unit) = callback(checkAvailability(context))

    /**
     * userRequestedInstall is ignored and INSTALL_REQUESTED never comes back here, whereas
     * ARCore's requestInstall can prompt an install and return it.
     */
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean): InstallStatus {
        if (checkAvailability(activity).isUnsupported) throw UnavailableDeviceNotCompatibleException()
        return InstallStatus.INSTALLED
    }

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance() = instance
    }
}
