/*
 * Stand-in for Expo's modules core (expo-modules-core can't be had here): the promise that a
 * module's async function settles, and the context a module runs in.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}

/** reactContext is the application's context; currentActivity is the activity hosting React. */
class AppContext(val reactContext: Context?, val currentActivity: Activity?)
