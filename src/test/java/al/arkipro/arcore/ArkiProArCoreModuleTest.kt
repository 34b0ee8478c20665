/*
 * Runs the ArkiProArCore module end to end under Robolectric. Each test calls the module through
 * Host, opens the WallMeasureActivity it asked for and draws the renderer's frames by hand on the
 * test thread. SimulatedScene holds a room of five planes and the point the camera aims at. aim
 * sets that point, a tap or button asks for it, and frames then runs the renderer while
 * main-looper time moves on. A promise settles only after Host.close hands the finished screen's
 * result to MainActivity, so every test closes the screen before it reads the promise.
 */
package al.arkipro.arcore

import al.arkipro.Host
import al.arkipro.Host.Companion.press
import al.arkipro.Host.Companion.pressBack
import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.google.ar.core.Plane
import com.google.ar.core.SimulatedScene
import expo.modules.JavaScriptPromise
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ArkiProArCoreModuleTest {
    private lateinit var host: Host
    /**
     * A GL10 whose every method does nothing and returns null, so the renderer's GL calls can run
     * with no GL context.
     */
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    /** A room 4 m wide (x), 5 m deep (z) and 2.6 m high, its back wall at z = 0, on a device with ARCore and a camera. */
    @Before
    fun room() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, true)
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // SimulatedScene is shared static state, so it is cleared first to keep no planes from an
        // earlier test.
        SimulatedScene.planes.clear()
        SimulatedScene.planes += listOf(
            Plane(Plane.Type.HORIZONTAL_UPWARD_FACING, point(0, 0, 0), point(4, 0, 0), point(0, 0, 5)),
            Plane(Plane.Type.HORIZONTAL_DOWNWARD_FACING, point(0, 2.6, 0), point(4, 0, 0), point(0, 0, 5)),
            Plane(Plane.Type.VERTICAL, point(0, 0, 0), point(4, 0, 0), point(0, 2.6, 0)),
            Plane(Plane.Type.VERTICAL, point(0, 0, 0), point(0, 0, 5), point(0, 2.6, 0)),
            Plane(Plane.Type.VERTICAL, point(4, 0, 0), point(0, 0, 5), point(0, 2.6, 0)),
        )
        // The camera stands at x 2, 1.4 m up and 4 m out from the back wall, and aim turns it from
        // here to each target.
        SimulatedScene.eye = point(2, 1.4, 4)
        // Depth stays off unless a test turns it on, and the result's depth flag follows this
        // setting.
        SimulatedScene.depth = false
        SimulatedScene.lost = null
        host = Host()
    }

    @Test
    fun statusFollowsTheDevice() {
        // With the AR feature set and the camera granted, status reports the device as supported
        // with ARCore installed.
        assertEquals(mapOf("supported" to true, "availability" to "SUPPORTED_INSTALLED"), host.call("ArkiProArCore", "status").value)
    }

    @Test
    fun wallFromTwoBaseCornersAndTheCeiling() {
        // A and B are base corners 4 m apart where the back wall meets the floor, and C is 2.6 m
        // straight above B. The width is therefore |B − A| = 4 and the height 2.6. B is taken by
        // its button rather than a tap, so both ways of asking must register a point.
        val (promise, screen) = measure("wall")
        aim(screen, point(0, 0, 0)) { tap(it) }
        aim(screen, point(4, 0, 0)) { it.press("Mat pikën B") }
        aim(screen, point(4, 2.6, 0)) { tap(it) }
        host.close(screen)
        val result = promise.value as Map<*, *>
        // Wall results carry version 2, while the distance result below carries version 1.
        assertEquals(listOf(2, "arcore", false), listOf(result["version"], result["method"], result["depth"]))
        assertEquals(4.0, result["width"] as Double, .01)
        assertEquals(2.6, result["height"] as Double, .01)
    }

    @Test
    fun distanceBetweenTwoPointsWithDepth() {
        SimulatedScene.depth = true
        val (promise, screen) = measure("distance")
        // A is on the back wall 0.8 m up and B is on the floor 2 m out. delta = B − A = (2, −0.8,
        // 2), so length = √(4 + 0.64 + 4) = √8.64 ≈ 2.94.
        aim(screen, point(1, 0.8, 0)) { tap(it) }
        aim(screen, point(3, 0, 2)) { it.press("Mat pikën B") }
        host.close(screen)
        val result = promise.value as Map<*, *>
        assertEquals(listOf(1, "distance", "arcore", true), listOf(result["version"], result["kind"], result["method"], result["depth"]))
        assertEquals(Math.sqrt(8.64), result["length"] as Double, .01)
        val delta = result["delta"] as Map<*, *>
        listOf("x" to 2.0, "y" to -0.8, "z" to 2.0).forEach { (axis, value) -> assertEquals(value, delta[axis] as Double, .01) }
    }

    @Test
    fun manualEntry() {
        val (promise, screen) = measure("wall")
        // The manual choice resolves with the manual flag alone and no measurement.
        screen.get().press("Fut përmasat manualisht")
        host.close(screen)
        assertEquals(mapOf("manual" to true), promise.value)
    }

    @Test
    fun undoRemovesTheLastPointAndRestartRemovesAll() {
        val (undone, screen) = measure("wall")
        aim(screen, point(0, 0, 0)) { tap(it) }
        aim(screen, point(4, 0, 0)) { tap(it) }
        // Undo drops B at x 4. The next two taps set B at x 3 and C above it, so the width is 3
        // rather than 4.
        onGlThread(screen) { it.press("Anulo pikën") }
        aim(screen, point(3, 0, 0)) { tap(it) }
        aim(screen, point(3, 2.6, 0)) { tap(it) }
        host.close(screen)
        assertEquals(3.0, (undone.value as Map<*, *>)["width"] as Double, .01)

        val (restarted, again) = measure("wall")
        aim(again, point(0, 0, 0)) { tap(it) }
        // Restart drops A as well. A is then taken again at x 1, and the width is 3 − 1 = 2.
        onGlThread(again) { it.press("Rifillo") }
        aim(again, point(1, 0, 0)) { tap(it) }
        aim(again, point(3, 0, 0)) { tap(it) }
        aim(again, point(3, 2.6, 0)) { tap(it) }
        host.close(again)
        assertEquals(2.0, (restarted.value as Map<*, *>)["width"] as Double, .01)
    }

    @Test
    fun leavingResolvesNullAndDestroyRejects() {
        listOf<(WallMeasureActivity) -> Unit>(
            { it.pressBack() },
            { it.press("‹ Mbrapa") },
            { host.call("ArkiProArCore", "cancel") },
            // Turning the phone while measuring leaves the app, and the call, as they were.
            { host.controller.configurationChange(Configuration(it.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }); it.pressBack() },
        ).forEach { leave ->
            val (promise, screen) = measure("distance")
            // Every way of leaving must settle the call with neither an error code nor a value,
            // that is, resolve it to null.
            leave(screen.get())
            host.close(screen)
            assertTrue(promise.settled)
            assertNull(promise.code ?: promise.value)
        }
        val (promise, screen) = measure("distance")
        // Destroying MainActivity while the screen is open rejects the call with E_CANCELLED
        // instead, and the screen is made to finish.
        host.controller.pause().stop().destroy()
        assertEquals("E_CANCELLED", promise.code)
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun refusals() {
        // With the camera permission denied, and then with the AR feature removed, the module
        // still opens the screen. The E_ARCORE refusal and its message only arrive once that
        // screen is closed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        assertEquals("Lejo kamerën për matjen ARCore ose përdor përmasat manuale.", refusal())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_AR, false)
        assertEquals("Kjo pajisje nuk mbështet ARCore. Përdor përmasat manuale.", refusal())

        // A second measure while the first is pending is refused with E_BUSY and leaves the first
        // unsettled.
        val first = host.call("ArkiProArCore", "measure", "wall")
        assertEquals("E_BUSY", host.call("ArkiProArCore", "measure", "wall").code)
        assertFalse(first.settled)
    }

    private fun refusal(): String? {
        val promise = host.call("ArkiProArCore", "measure", "wall")
        // open fails unless the module asked for this screen, and close fails unless the screen
        // has already finished itself.
        host.close(host.open(WallMeasureActivity::class.java))
        assertEquals("E_ARCORE", promise.code)
        return promise.message
    }

    /** Opens the screen through the module and runs its GL thread's part until tracking has settled. */
    private fun measure(mode: String): Pair<JavaScriptPromise, ActivityController<WallMeasureActivity>> {
        val promise = host.call("ArkiProArCore", "measure", mode)
        val screen = host.open(WallMeasureActivity::class.java)
        // The test thread takes the GL thread's part here, creating the surface and sizing it to
        // 1080 × 1920 before the first frame.
        screen.get().onSurfaceCreated(gl, object : EGLConfig() {})
        screen.get().onSurfaceChanged(gl, 1080, 1920)
        // Twelve frames of 50 ms come to 0.6 s of looper time.
        frames(screen, 12)
        return promise to screen
    }

    /** Turns the camera to the point, asks for it to be measured and holds still for a second. */
    private fun aim(screen: ActivityController<WallMeasureActivity>, target: DoubleArray, ask: (WallMeasureActivity) -> Unit) {
        SimulatedScene.target = target
        ask(screen.get())
        // 20 frames × 50 ms = 1 s of looper time.
        frames(screen, 20)
    }

    private fun frames(screen: ActivityController<WallMeasureActivity>, count: Int) = repeat(count) {
        // Looper time moves 50 ms per frame, so main-thread work the screen posts runs between
        // frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // No frame is drawn once the screen is finishing.
        if (!screen.get().isFinishing) screen.get().onDrawFrame(gl)
    }

    /** A tap in the middle of the camera view, where the camera is aimed. */
    private fun tap(activity: WallMeasureActivity) {
        val found = ArrayList<View>()
        // The camera overlay is found by its content description, and single() requires that
        // exactly one view has it.
        activity.window.decorView.findViewsWithText(found, "Prek pikën A, B ose C në pamjen e kamerës", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        val overlay = found.single()
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // A down and an up at the same centre point, with no move between, make a tap on the
            // overlay.
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, it, overlay.width / 2f, overlay.height / 2f, 0))
        }
    }

    /** Presses a button whose action the GL thread runs, and waits until it has. */
    private fun onGlThread(screen: ActivityController<WallMeasureActivity>, press: (WallMeasureActivity) -> Unit) {
        press(screen.get())
        val ran = CountDownLatch(1)
        // GLSurfaceView runs queued events in order, so by the time this marker runs, the action
        // the button queued has run.
        surface(screen.get().window.decorView)!!.queueEvent { ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // Five more frames let the renderer and the UI take in the change.
        frames(screen, 5)
    }

    /**
     * Depth-first search of the view tree for the first GLSurfaceView.
     */
    private fun surface(view: View): GLSurfaceView? = view as? GLSurfaceView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { surface(group.getChildAt(it)) } }

    private fun point(x: Number, y: Number, z: Number) = doubleArrayOf(x.toDouble(), y.toDouble(), z.toDouble())
}
