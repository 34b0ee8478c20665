/*
 * Exposes an Expo native module that reports ARCore availability and runs one AR measurement at a
 * time in WallMeasureActivity. measure stores the caller's promise in pending and starts the
 * activity for a result. OnActivityResult matches the request code, clears pending and turns the
 * result extras into a map for JavaScript. cancel and module destruction both call
 * WallMeasureActivity.cancelActive; destruction also rejects any promise still waiting.
 */
package al.arkipro.arcore

import android.app.Activity
import android.content.Intent

import com.google.ar.core.ArCoreApk

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ArkiProArCoreModule : Module() {
    /**
     * Non-null from a successful launch until the matching result or destruction, and doubles as
     * the busy flag that measure checks.
     */
    private var pending: Promise? = null
    /**
     * Lets OnActivityResult ignore results from activities this module did not start.
     */
    private val requestCode = 49172

    override fun definition() = ModuleDefinition {
        Name("ArkiProArCore")

        AsyncFunction("status") { promise: Promise ->
            val context = appContext.reactContext ?: run {
                promise.reject("E_CONTEXT", "Aplikacioni nuk është gati.", null)
                return@AsyncFunction
            }
            // Resolves only from the availability callback, with the supported flag and the enum
            // constant's name.
            ArCoreApk.getInstance().checkAvailabilityAsync(context) { availability ->
                promise.resolve(
                    mapOf(
                        "supported" to availability.isSupported,
                        "availability" to availability.name,
                    )
                )
            }
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("measure") { mode: String, promise: Promise ->
            val activity = appContext.currentActivity

            // The busy check runs before the activity check, so a second call rejects with E_BUSY
            // even while the first is open.
            if (pending != null) {
                promise.reject("E_BUSY", "Një matje është e hapur.", null)
                return@AsyncFunction
            }

            if (activity == null) {
                promise.reject("E_ACTIVITY", "Hape aplikacionin dhe provo sërish.", null)
                return@AsyncFunction
            }

            // Set before launching so a result can never arrive without a promise; if the launch
            // throws, it is cleared again so later calls are not refused as busy.
            pending = promise
            try {
                // Any mode other than "wall", for example "floor", is sent as "distance".
                activity.startActivityForResult(
                    Intent(activity, WallMeasureActivity::class.java)
                        .putExtra(
                            "mode",
                            if (mode == "wall") "wall"
                            else "distance",
                        ),
                    requestCode,
                )
            } catch (error: Exception) {
                pending = null
                promise.reject("E_ARCORE", "Ekrani ARCore nuk u hap.", error)
            }
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("cancel") {
            // Leaves pending alone; the promise settles when the closed activity's result arrives.
            WallMeasureActivity.cancelActive()
            Unit
        }.runOnQueue(Queues.MAIN)

        OnActivityResult { _, payload ->
            if (payload.requestCode != requestCode) return@OnActivityResult

            // Taking and clearing pending first means a second result with the same code finds
            // null, and the ?. calls do nothing.
            val promise = pending
            pending = null
            val data = payload.data

            // Branch order matters: an error extra wins even on RESULT_OK, and manual wins
            // whatever the result code. Anything else, such as a cancel with no data, resolves
            // null.
            when {
                data?.getStringExtra("error") != null ->
                    promise?.reject(
                        "E_ARCORE",
                        data.getStringExtra("error")!!,
                        null,
                    )
                data?.getBooleanExtra("manual", false) == true ->
                    promise?.resolve(mapOf("manual" to true))
                // Distance results are version 1. Missing doubles come back as NaN rather than
                // failing.
                payload.resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra(
                    "distanceMode",
                    false,
                ) ->
                    promise?.resolve(
                        mapOf(
                            "version" to 1,
                            "kind" to "distance",
                            "method" to "arcore",
                            "length" to data.getDoubleExtra("length", Double.NaN),
                            "depth" to data.getBooleanExtra(
                                "depth",
                                false,
                            ),
                            "delta" to mapOf(
                                "x" to data.getDoubleExtra("dx", Double.NaN),
                                "y" to data.getDoubleExtra("dy", Double.NaN),
                                "z" to data.getDoubleExtra("dz", Double.NaN),
                            ),
                        )
                    )
                // Any other OK result with data is read as a version 2 width and height payload.
                payload.resultCode == Activity.RESULT_OK && data != null ->
                    promise?.resolve(
                        mapOf(
                            "version" to 2,
                            "method" to "arcore",
                            "width" to data.getDoubleExtra("width", Double.NaN),
                            "height" to data.getDoubleExtra("height", Double.NaN),
                            "depth" to data.getBooleanExtra(
                                "depth",
                                false,
                            ),
                        )
                    )
                else -> promise?.resolve(null)
            }
        }

        OnDestroy {
            WallMeasureActivity.cancelActive()
            // The activity is cancelled before the promise is rejected, and pending is cleared so
            // no later result can settle it.
            pending?.reject("E_CANCELLED", "Matja u mbyll.", null)
            pending = null
        }
    }
}
