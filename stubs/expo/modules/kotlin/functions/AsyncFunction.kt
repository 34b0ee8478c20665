/*
 * Stand-in for Expo's modules core (expo-modules-core can't be had here): an async function of a
 * module and the queue it runs on.
 */
package expo.modules.kotlin.functions

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise

enum class Queues { DEFAULT, MAIN }

/**
 * A body whose last parameter is a Promise settles the call itself; any other body resolves it
 * with what it returns (Unit as null), and rejects it with what it throws.
 */
class AsyncFunction(private val parameters: List<Class<*>>, private val body: (List<Any?>) -> Any?) {
    private var queue = Queues.DEFAULT

    fun runOnQueue(queue: Queues) = apply { this.queue = queue }

    /** DEFAULT runs on the caller's thread, which stands in for Expo's modules queue. */
    fun call(arguments: List<Any?>, promise: Promise) {
        val run = Runnable {
            val settlesItself = parameters.lastOrNull() == Promise::class.java
            try {
                val result = body(if (settlesItself) arguments + promise else arguments)
                if (!settlesItself) promise.resolve(result.takeUnless { it == Unit })
            } catch (error: Exception) {
                promise.reject("ERR_FUNCTION_CALL", error.message, error)
            }
        }
        if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
    }
}
