/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (react-android can't be had here):
 * whether the Fabric renderer is on. Nothing loads the new architecture here, so it stays off.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    @JvmStatic
    val fabricEnabled: Boolean = false
}
