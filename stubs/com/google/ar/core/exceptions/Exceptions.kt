/*
 * Stand-in for ARCore's exceptions (ARCore can't be had here): the ones that the measuring screen
 * catches, under their names.
 */
package com.google.ar.core.exceptions

class CameraNotAvailableException : Exception()

class SessionPausedException : IllegalStateException()

open class UnavailableException : Exception()

class UnavailableApkTooOldException : UnavailableException()

class UnavailableDeviceNotCompatibleException : UnavailableException()

class UnavailableSdkTooOldException : UnavailableException()

class UnavailableUserDeclinedInstallationException : UnavailableException()
