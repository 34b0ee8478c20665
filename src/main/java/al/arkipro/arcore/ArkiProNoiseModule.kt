/*
 * Launches NoiseMeterActivity for a result and returns its outcome to the JavaScript caller
 * through one stored promise. open stores the promise in pending, OnActivityResult takes and
 * clears it, and OnDestroy rejects it, so at most one measurement is outstanding.
 */
package al.arkipro.arcore

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ArkiProNoiseModule : Module() {
  private var pending: Promise? = null

  override fun definition() = ModuleDefinition {
    Name("ArkiProNoise")

    AsyncFunction("open") { promise: Promise ->
      val activity = appContext.currentActivity
      when {
        pending != null -> promise.reject("E_BUSY", "Matësi është i hapur.", null)
        activity == null -> promise.reject("E_ACTIVITY", "Hape aplikacionin dhe provo sërish.", null)
        else -> {
          // Stored before launching and cleared again if the launch throws.
          pending = promise
          try {
            activity.startActivityForResult(Intent(activity, NoiseMeterActivity::class.java), requestCode)
          } catch (e: Exception) {
            pending = null
            promise.reject("E_NOISE", "Matësi nuk u hap.", e)
          }
        }
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("cancel") {
      NoiseMeterActivity.cancelActive()
    }.runOnQueue(Queues.MAIN)

    OnActivityResult { _, (incomingRequestCode, resultCode, data) ->
      if (incomingRequestCode != requestCode) return@OnActivityResult
      val caller = pending
      pending = null
      // Non-OK results resolve null, a manual flag resolves fixed JSON, and otherwise the noise
      // string extra is passed through, which may be null.
      val payload = when {
        resultCode != Activity.RESULT_OK -> null
        data?.getBooleanExtra("manual", false) == true -> "{\"manual\":true}"
        else -> data?.getStringExtra("noise")
      }
      caller?.resolve(payload)
    }

    // Cancels the activity and rejects any waiting caller so it is not left unresolved.
    OnDestroy {
      NoiseMeterActivity.cancelActive()
      pending?.reject("E_CANCELLED", "Matja u mbyll.", null)
      pending = null
    }
  }

  private companion object {
    const val requestCode = 49173
  }
}
