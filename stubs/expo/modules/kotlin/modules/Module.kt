/*
 * Stand-in for Expo's modules core (expo-modules-core can't be had here): a native module and the
 * definition it gives of its name, functions and events.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.functions.AsyncFunction

abstract class Module {
    /** Set by the host before definition() is called. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinition

    /*
     * Functions with arguments are extensions, so that a body without parameters resolves to the
     * member AsyncFunction of ModuleDefinition.
     */
    inline fun <reified P0, R> ModuleDefinition.AsyncFunction(name: String, noinline body: (P0) -> R) =
        add(name, listOf(P0::class.java)) { body(it[0] as P0) }

    inline fun <reified P0, reified P1, R> ModuleDefinition.AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
        add(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name = ""
        private set
    val functions = mutableMapOf<String, AsyncFunction>()
    private val activityResults = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
    private val destroys = mutableListOf<() -> Unit>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun <R> AsyncFunction(name: String, body: () -> R) = add(name, emptyList()) { body() }

    fun add(name: String, parameters: List<Class<*>>, body: (List<Any?>) -> Any?) =
        AsyncFunction(parameters, body).also { functions[name] = it }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        activityResults += body
    }

    fun OnDestroy(body: () -> Unit) {
        destroys += body
    }

    fun activityResult(activity: Activity, payload: OnActivityResultPayload) = activityResults.forEach { it(activity, payload) }

    fun destroy() = destroys.forEach { it() }
}
