/*
 * Stand-in for Expo's ReactActivityDelegateWrapper (expo-modules-core can't be had here). It
 * creates the local modules that expo-module.config.json lists for android, as Expo's autolinking
 * registers them, with the hosting activity as their current activity; hands them the activity's
 * results and its destroy; and lets the JavaScript side call a module's function by name.
 */
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.OnActivityResultPayload
import org.json.JSONObject

class ReactActivityDelegateWrapper(
    private val activity: Activity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    private val modules = mutableMapOf<String, ModuleDefinition>()

    override fun onCreate(savedInstanceState: Bundle?) {
        delegate.onCreate(savedInstanceState)
        val config = checkNotNull(javaClass.getResourceAsStream("/expo-module.config.json")) { "expo-module.config.json is missing" }
        val names = JSONObject(config.bufferedReader().use { it.readText() }).getJSONObject("android").getJSONArray("modules")
        for (index in 0 until names.length()) {
            val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
            module.appContext = AppContext(activity.applicationContext, activity)
            val definition = module.definition()
            modules[definition.name] = definition
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        delegate.onActivityResult(requestCode, resultCode, data)
        val payload = OnActivityResultPayload(requestCode, resultCode, data)
        modules.values.forEach { it.activityResult(activity, payload) }
    }

    override fun onDestroy() {
        modules.values.forEach { it.destroy() }
        delegate.onDestroy()
    }

    override fun onBackPressed() = delegate.onBackPressed()

    /** What `NativeModules[module][function](...arguments)` does on the JavaScript side. */
    fun call(module: String, function: String, vararg arguments: Any?): JavaScriptPromise {
        val promise = JavaScriptPromise()
        val target = modules[module]?.functions?.get(function)
        if (target == null) promise.reject("ERR_NOT_FOUND", "$module.$function is not a native function", null)
        else target.call(arguments.toList(), promise)
        return promise
    }
}

/** The JavaScript side's view of a call: pending until settled, then its value or its error. */
class JavaScriptPromise : Promise {
    @Volatile var settled = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    override fun resolve(value: Any?) = settle { this.value = value }

    override fun reject(code: String, message: String?, cause: Throwable?) = settle {
        this.code = code
        this.message = message
    }

    /** Like a JavaScript promise, only the first settle counts. */
    private fun settle(how: () -> Unit) {
        if (settled) return
        how()
        settled = true
    }
}
