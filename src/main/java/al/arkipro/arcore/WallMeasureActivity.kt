/*
 * Runs an ARCore session behind a GLSurfaceView to measure either a straight distance between two
 * points (A–B) or a wall from two base corners and a ceiling point (A, B, C), then returns the
 * numbers in a result Intent. Touches and button presses on the UI thread only store a Tap in
 * pendingTap. The GL thread picks it up in onDrawFrame, hit-tests at that spot and waits for a
 * stable hit before capture anchors it or finishes. Each frame the anchors and live preview are
 * projected to screen pixels and handed to WallOverlay through an immutable snapshot. finishWith
 * lets exactly one result and finish happen, whichever thread or path gets there first.
 */
package al.arkipro.arcore

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.DepthPoint
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Point
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.SessionPausedException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.hypot
import kotlin.math.min

class WallMeasureActivity : Activity(), GLSurfaceView.Renderer {
    /**
     * Screen position as fractions of the view size, 0 to 1 on each axis; the default (.5, .5) is
     * the screen centre, used when the capture button is pressed.
     */
    private data class Tap(val x: Float = .5f, val y: Float = .5f)
    /**
     * Each pending capture has its own CaptureStability, so confirming the tapped spot is judged
     * apart from centerStability, which follows the centre reticle.
     */
    private data class PendingCapture(val tap: Tap, val started: Long, val stability: CaptureStability = CaptureStability())
    /**
     * Immutable frame of overlay data, built on the GL thread and read whole on the UI thread.
     * polygon holds 2 points (a live segment) or 4 (a wall rectangle); grid holds consecutive
     * point pairs, one pair per grid line.
     */
    private data class OverlayState(
        val ready: Boolean,
        val points: List<PointF>,
        val polygon: List<PointF> = emptyList(),
        val label: String = "",
        val pending: PointF? = null,
        val grid: List<PointF> = emptyList(),
    )

    /**
     * Transparent view stacked over the GL surface. It draws the reticle, anchors, previews and
     * label, and turns short taps into pendingTap values.
     */
    private inner class WallOverlay : View(this@WallMeasureActivity) {
        /**
         * Replaced whole by updateUi on the GL thread and read once per onDraw, so a draw never
         * sees fields from two different frames.
         */
        @Volatile var snapshot = OverlayState(false, emptyList())
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var downX = 0f
        private var downY = 0f
        /**
         * Holds the position of the current touch only while performClick runs; the rest of the
         * time it is the centre, so a click with no touch behind it (for example from
         * accessibility services) measures the screen centre.
         */
        private var clickTap = Tap()

        init {
            isClickable = true
            contentDescription = "Prek pikën A, B ose C në pamjen e kamerës"
        }

        /**
         * Always returns true so the view keeps getting the gesture through ACTION_UP; only an up
         * close enough to its down counts as a tap.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    // A drag longer than the system touch slop is ignored, so panning a finger
                    // across the view never places a point.
                    if (hypot(event.x - downX, event.y - downY) <= ViewConfiguration.get(context).scaledTouchSlop) {
                        // Pixels are turned into fractions so the GL thread can scale them by its
                        // own surface size. For example, an up at (540, 960) on a 1080×1920 view
                        // gives Tap(.5, .5). The coerceAtLeast(1) keeps a view of zero size from
                        // dividing by zero.
                        clickTap = Tap(
                            x = (event.x / width.coerceAtLeast(1)).coerceIn(0f, 1f),
                            y = (event.y / height.coerceAtLeast(1)).coerceIn(0f, 1f),
                        )
                        performClick()
                        // Restores the centre default right after the click has been handled.
                        clickTap = Tap()
                    }
                }
            }
            return true
        }

        /**
         * Passes the tap to the GL thread through the atomic pendingTap. A newer tap overwrites
         * one that has not been picked up yet.
         */
        override fun performClick(): Boolean {
            super.performClick()
            pendingTap.set(clickTap)
            return true
        }

        /**
         * Draw order: reticle, wall or segment preview, label box, pending-tap ring, corner
         * brackets and mode caption, then the A–B line and point markers on top.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val state = snapshot
            val cx = width / 2f
            val cy = height / 2f
            // The reticle turns green when the GL thread reports a stable centre hit, and stays
            // white otherwise.
            paint.color = if (state.ready) 0xFF86EFAC.toInt() else Color.WHITE
            paint.strokeWidth = dp(2).toFloat()
            paint.style = Paint.Style.STROKE
            canvas.drawCircle(cx, cy, dp(23).toFloat(), paint)
            canvas.drawLine(cx - dp(31), cy, cx + dp(31), cy, paint)
            canvas.drawLine(cx, cy - dp(31), cx, cy + dp(31), paint)

            // Points behind the camera are projected as NaN and skipped.
            if (state.polygon.isNotEmpty() && state.polygon.all { it.x.isFinite() && it.y.isFinite() }) {
                // Two points give an open segment; four points are closed into a quadrilateral,
                // which is also filled and gridded.
                val surface = Path().apply {
                    moveTo(state.polygon[0].x, state.polygon[0].y)
                    state.polygon.drop(1).forEach { lineTo(it.x, it.y) }
                    if (state.polygon.size == 4) close()
                }
                if (state.polygon.size == 4) {
                    paint.style = Paint.Style.FILL
                    paint.color = 0x4416A34A
                    canvas.drawPath(surface, paint)
                }
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = dp(3).toFloat()
                paint.color = 0xFF86EFAC.toInt()
                canvas.drawPath(surface, paint)
                if (state.polygon.size == 4) {
                    paint.strokeWidth = dp(1).toFloat()
                    paint.color = 0x7786EFAC
                    // chunked(2) pairs the grid points into line endpoints. A leftover single
                    // point, or a pair with a point behind the camera, is skipped.
                    state.grid.chunked(2).forEach { line ->
                        if (line.size == 2 && line.all { it.x.isFinite() && it.y.isFinite() }) {
                            canvas.drawLine(line[0].x, line[0].y, line[1].x, line[1].y, paint)
                        }
                    }
                }
            }

            if (state.label.isNotEmpty()) {
                paint.style = Paint.Style.FILL
                paint.color = 0xE609140F.toInt()
                // The label box is at most 300 dp wide and keeps 12 dp side margins. For example,
                // with width 1080 px and density 3 this is min(1008, 900) = 900 px, so the box
                // spans x 90 to 990.
                val labelWidth = min(width - dp(24).toFloat(), dp(300).toFloat())
                canvas.drawRoundRect((width - labelWidth) / 2, dp(12).toFloat(), (width + labelWidth) / 2,
                    dp(51).toFloat(), dp(12).toFloat(), dp(12).toFloat(), paint)
                paint.color = Color.WHITE
                paint.textSize = dp(15).toFloat()
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(state.label, width / 2f, dp(37).toFloat(), paint)
            }
            // An amber ring marks where the user tapped while that spot is still being confirmed.
            state.pending?.let { pending ->
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = dp(3).toFloat()
                paint.color = 0xFFFBBF24.toInt()
                canvas.drawCircle(pending.x, pending.y, dp(18).toFloat(), paint)
            }

            paint.style = Paint.Style.STROKE
            paint.color = 0x884DF5C2.toInt()
            paint.strokeWidth = dp(1).toFloat()
            val margin = dp(16).toFloat()
            val size = dp(22).toFloat()
            // Each corner's bracket arms point inward. The top-left corner gets dx = +size and dy
            // = +size, and the bottom-right gets −size on both axes.
            listOf(
                PointF(margin, margin), PointF(width - margin, margin),
                PointF(margin, height - margin), PointF(width - margin, height - margin),
            ).forEach { corner ->
                val dx = if (corner.x < width / 2f) size else -size
                val dy = if (corner.y < height / 2f) size else -size
                canvas.drawLine(corner.x, corner.y, corner.x + dx, corner.y, paint)
                canvas.drawLine(corner.x, corner.y, corner.x, corner.y + dy, paint)
            }
            paint.style = Paint.Style.FILL
            paint.color = 0xAA86EFAC.toInt()
            paint.textSize = dp(9).toFloat()
            paint.textAlign = Paint.Align.LEFT
            // Reads the activity's mode on the UI thread. The mode is set in onCreate and never
            // changed later.
            canvas.drawText(if (distanceMode) "A—B  /  X · Y · Z" else "PLAN  /  3D", margin + size + dp(8), margin + dp(4), paint)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(2).toFloat()
            paint.color = 0xFF86EFAC.toInt()
            // The connecting line is drawn only when exactly two projected points are on screen,
            // so a point behind the camera removes the line.
            val finitePoints = state.points.filter { it.x.isFinite() && it.y.isFinite() }
            if (finitePoints.size == 2) {
                canvas.drawLine(finitePoints[0].x, finitePoints[0].y, finitePoints[1].x, finitePoints[1].y, paint)
            }
            // Indices are kept from the unfiltered list, so the labels stay A and B even when one
            // point is skipped.
            state.points.forEachIndexed { index, point ->
                if (!(point.x.isFinite() && point.y.isFinite())) return@forEachIndexed
                paint.style = Paint.Style.FILL
                paint.color = 0xFF166534.toInt()
                canvas.drawCircle(point.x, point.y, dp(11).toFloat(), paint)
                paint.color = Color.WHITE
                paint.textSize = dp(13).toFloat()
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(if (index == 0) "A" else "B", point.x, point.y + dp(4), paint)
            }
        }
    }

    private lateinit var surface: GLSurfaceView
    private lateinit var overlay: WallOverlay
    private lateinit var step: TextView
    private lateinit var status: TextView
    private lateinit var capture: Button
    /**
     * Owns the external camera texture. It is created in onSurfaceCreated and drawn in every
     * onDrawFrame before any overlay state is computed.
     */
    private val background = CameraBackground()
    /**
     * Set once by finishWith. After that, frames stop processing, UI updates are dropped and
     * onResume does nothing.
     */
    private val done = AtomicBoolean(false)
    /**
     * The only channel from UI-thread taps and button presses to the GL thread; onDrawFrame
     * consumes it with getAndSet(null).
     */
    private val pendingTap = AtomicReference<Tap?>(null)
    /**
     * Fed with the centre hit each frame. What its add reports drives the ready state of the
     * reticle and the stable hint.
     */
    private val centerStability = CaptureStability()
    private var pendingCapture: PendingCapture? = null
    private var pendingMarker: PointF? = null
    private var previewPolygon: List<PointF> = emptyList()
    private var previewGrid: List<PointF> = emptyList()
    private var liveLabel = ""
    /**
     * True unless the launching intent asks for "wall" mode; a missing extra also gives distance
     * mode.
     */
    private var distanceMode = true
    /**
     * Gates onDrawFrame between onResume and onPause. It also decides whether an unexpected frame
     * exception ends the activity.
     */
    @Volatile private var active = false
    /**
     * Written on the UI thread in onResume and onDestroy and read on the GL thread. It is cleared
     * before closing so later frames see null and return early.
     */
    @Volatile private var session: Session? = null
    /**
     * After the first install prompt, later requestInstall calls pass false so the user is not
     * asked again.
     */
    private var installRequested = false
    private var depthEnabled = false
    /**
     * Time tracking began, or 0 while not tracking. Captures are allowed only 500 ms after this.
     */
    private var trackingSince = 0L
    /**
     * Time of the last text update. inform sets it to 0 so the next frame shows the new notice at
     * once.
     */
    private var lastUi = 0L
    /**
     * While elapsedRealtime is below this, the status line shows notice instead of the hint for
     * the frame.
     */
    private var noticeUntil = 0L
    /**
     * Kept in step with the GL surface size by onSurfaceChanged. Used for display geometry, hit
     * tests and projection.
     */
    private var widthPx = 1
    private var heightPx = 1
    /**
     * Placed points in capture order (A, then B). Only the GL thread or code that runs after the
     * GL thread has been paused changes it.
     */
    private val anchors = mutableListOf<Anchor>()
    /**
     * Runs parallel to anchors: entry i records whether anchor i came from a depth hit. Both lists
     * are always added to and removed from together.
     */
    private val depthHits = mutableListOf<Boolean>()
    private var notice = ""

    /**
     * Builds the whole layout in code: a top bar, the camera frame (GL surface with the overlay
     * above it), and a scrollable control panel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        distanceMode = intent.getStringExtra("mode") != "wall"
        // Lets cancelActive reach this instance without the static field keeping a destroyed
        // activity alive.
        current = WeakReference(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            // On API 33 and up, back gestures go through the callback; older versions use
            // onBackPressed. Both end as a cancelled result.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { finishWith() }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.rgb(9, 20, 15)
        window.navigationBarColor = Color.rgb(9, 20, 15)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(0xFF09140F.toInt())
        // Pads the root by the system bars so the bars do not cover content even though the window
        // draws behind them.
        root.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom,
            )
            insets
        }

        val camera = FrameLayout(this)
        surface = GLSurfaceView(this)
        surface.setEGLContextClientVersion(2)
        // RGBA 8-8-8-8 with a 16-bit depth buffer and no stencil buffer, on an OpenGL ES 2
        // context.
        surface.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        // Asks to keep the EGL context across pauses, so the camera texture may not need
        // rebuilding after resume.
        surface.preserveEGLContextOnPause = true
        surface.setRenderer(this)
        camera.addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Added after the surface so it sits on top and receives the touches.
        overlay = WallOverlay()
        camera.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        val top = LinearLayout(this)
        top.orientation = LinearLayout.HORIZONTAL
        top.gravity = Gravity.CENTER_VERTICAL
        top.setPadding(dp(16), dp(10), dp(16), dp(10))
        top.setBackgroundColor(0xD909140F.toInt())
        top.addView(button("‹ Mbrapa") { finishWith() })
        val title = text(
            if (distanceMode) "MATËSI  /  A—B"
            else "MATËSI  /  MUR 3D",
            18, Color.WHITE,
        )
        title.setPadding(dp(12), 0, 0, 0)
        top.addView(title)
        root.addView(top, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(camera, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        val panel = LinearLayout(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(dp(20), dp(16), dp(20), dp(14))
        panel.setBackgroundColor(0xED09140F.toInt())
        step = text(
            if (distanceMode) "01 / 02 · Zgjidh pikën A"
            else "Hapi 1 / 3 · Baza e majtë (A)",
            17, Color.WHITE,
        )
        panel.addView(step)
        status = text(
            if (distanceMode) "Skano objektin. Prek skajin A kur pika bëhet e qëndrueshme."
            else "Lëviz ngadalë mbi dyshemenë dhe qoshet e murit. Prek pikën në kamerë ose përdor butonin.",
            13, 0xFFBBF7D0.toInt(),
        )
        panel.addView(status)
        // The button measures the screen centre; a tap on the camera measures the tapped spot.
        // Both go through the same confirmation on the GL thread.
        capture = button("Mat pikën A") { pendingTap.set(Tap()) }
        capture.setBackgroundColor(0xFF166534.toInt())
        panel.addView(capture, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { topMargin = dp(12) })

        val secondary = LinearLayout(this)
        // Undo and reset change anchors, so they are queued to run on the GL thread, between
        // frames.
        secondary.addView(
            button("Anulo pikën") { surface.queueEvent { undo() } },
            LinearLayout.LayoutParams(0, dp(48), 1f),
        )
        secondary.addView(
            button("Rifillo") { surface.queueEvent { reset() } },
            LinearLayout.LayoutParams(0, dp(48), 1f),
        )
        panel.addView(secondary)
        // Cancels with a "manual" flag so the caller can switch to manual entry; the result is not
        // RESULT_OK.
        panel.addView(button("Fut përmasat manualisht") { finishWith(Intent().putExtra("manual", true)) })
        panel.addView(
            text(
                if (distanceMode) "Dy pika kudo në hapësirë: dyer, tavolina, fasada ose diagonale. Verifiko me metër."
                else "Shënjo A/B në të njëjtën lartësi te dyshemeja dhe C te tavani mbi B. Verifiko përmasat me metër.",
                11, 0xFFCBD5E1.toInt(),
            ),
        )
        val scroll = ScrollView(this)
        scroll.addView(panel)
        // The panel is capped at 340 dp or 42% of the screen height, whichever is smaller. For
        // example, at 2400 px and density 3 this is min(1020, 1008) = 1008 px.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, min(dp(340), (resources.displayMetrics.heightPixels * .42f).toInt())))
        setContentView(root)
        root.requestApplyInsets()
        // A recreated activity starts a new measurement with no points, and shows this notice for
        // 3 seconds.
        if (savedInstanceState != null) {
            notice = "Matja u rinis pas rikrijimit të ekranit."
            noticeUntil = SystemClock.elapsedRealtime() + 3_000
        }
    }

    /**
     * Checks the permission, ARCore availability and installation, creates and configures the
     * session once, then resumes the session before the GL surface.
     */
    override fun onResume() {
        super.onResume()
        // A result is already set, so the activity must not start ARCore again while it finishes.
        if (done.get()) return
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail("Lejo kamerën për matjen ARCore ose përdor përmasat manuale.")
            return
        }
        try {
            if (session == null) {
                val availability = ArCoreApk.getInstance().checkAvailability(this)
                if (availability.isUnsupported) {
                    fail("Kjo pajisje nuk mbështet ARCore. Përdor përmasat manuale.")
                    return
                }
                // INSTALL_REQUESTED means ARCore has started an install flow and this activity
                // will resume later. It returns without creating a session and tries again on the
                // next onResume.
                when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                        installRequested = true
                        return
                    }
                    ArCoreApk.InstallStatus.INSTALLED -> Unit
                }
                // Both plane orientations are enabled because walls (vertical) and floors or
                // ceilings (horizontal) become different HitSource values in findHit.
                session = Session(this).also { created ->
                    val config = Config(created)
                    config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                    config.focusMode = Config.FocusMode.AUTO
                    config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                    // depthEnabled is remembered because findHit accepts DepthPoint hits only when
                    // depth mode is on.
                    depthEnabled = created.isDepthModeSupported(Config.DepthMode.AUTOMATIC)
                    config.depthMode = if (depthEnabled) Config.DepthMode.AUTOMATIC
                    else Config.DepthMode.DISABLED
                    created.configure(config)
                }
            }
            // Tracking time restarts on every resume, so captures wait another 500 ms after a
            // pause.
            session?.resume()
            active = true
            trackingSince = 0L
            surface.onResume()
        } catch (error: UnavailableUserDeclinedInstallationException) {
            fail("Instalimi i Google Play Services for AR u anulua. Mund të përdorësh matjen manuale.")
        } catch (error: UnavailableDeviceNotCompatibleException) {
            fail("Pajisja nuk është e përputhshme me ARCore.")
        } catch (error: UnavailableApkTooOldException) {
            fail("Përditëso Google Play Services for AR dhe provo sërish.")
        } catch (error: UnavailableSdkTooOldException) {
            fail("Ky version ARCore kërkon përditësim të aplikacionit.")
        } catch (error: CameraNotAvailableException) {
            fail("Kamera është e zënë ose nuk është e disponueshme.")
        } catch (error: Exception) {
            fail("ARCore nuk u nis. Kontrollo Google Play Services for AR ose përdor përmasat manuale.")
        }
    }

    /**
     * Stops drawing and pauses the GL thread first, then clears all points and pending taps, then
     * pauses the session. Any pause therefore throws away a measurement in progress.
     */
    override fun onPause() {
        active = false
        surface.onPause()
        reset()
        // Pause failures are ignored because the activity is leaving the foreground anyway.
        try {
            session?.pause()
        } catch (error: Exception) {
        }
        super.onPause()
    }

    /**
     * Clears the static link only if it still points to this instance, so a newer instance that
     * replaced it stays reachable.
     */
    override fun onDestroy() {
        if (current?.get() === this) current = null
        val closing = session
        session = null
        // close is run on a separate thread, so onDestroy does not wait for it.
        closing?.let { Thread({ it.close() }, "measure-arcore-close").start() }
        super.onDestroy()
    }

    /**
     * Pre-API 33 back handling; it gives the same cancelled result as the back callback.
     */
    @Deprecated("Android legacy back bridge enabled only for this activity")
    @Suppress("DEPRECATION")
    override fun onBackPressed() = finishWith()

    /**
     * Runs on the GL thread whenever a context is created. If the camera background cannot be
     * built, the activity ends with an error.
     */
    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        try {
            background.create()
        } catch (error: Exception) {
            fail("Pajisja nuk arriti të vizatojë kamerën AR.")
        }
    }

    /**
     * Stores the size for ARCore display geometry, tap scaling and projection.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        widthPx = width
        heightPx = height
        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * Per-frame loop on the GL thread: update the session, draw the camera, check tracking,
     * resolve taps into captures, build the live preview, then publish overlay state and text.
     */
    override fun onDrawFrame(gl: GL10) {
        GLES20.glClearColor(.03f, .07f, .05f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // The screen is cleared even with no session or when inactive, so a stale camera image is
        // never left on screen.
        val session = session ?: return
        if (!active || done.get()) return

        try {
            @Suppress("DEPRECATION")
            val rotation = windowManager.defaultDisplay.rotation
            // Display geometry and the texture name must be set before update so the frame's image
            // and matrices match this surface.
            session.setDisplayGeometry(rotation, widthPx, heightPx)
            session.setCameraTextureName(background.texture)
            val frame = session.update()
            background.draw(frame)
            val camera = frame.camera
            val now = SystemClock.elapsedRealtime()
            // Without camera tracking, all transient state is dropped and any tap is answered with
            // a hint for the failure reason instead of being kept.
            if (camera.trackingState != TrackingState.TRACKING) {
                trackingSince = 0L
                centerStability.reset()
                pendingCapture = null
                previewPolygon = emptyList()
                previewGrid = emptyList()
                liveLabel = ""
                pendingMarker = null
                // A tap made while tracking is lost is used up here, so it will not fire
                // unexpectedly once tracking comes back.
                if (pendingTap.getAndSet(null) != null) inform(trackingHint(camera.trackingFailureReason))
                updateUi(now, false, trackingHint(camera.trackingFailureReason), emptyList())
                return
            }
            // Marks when tracking began, for the 500 ms settling check below.
            if (trackingSince == 0L) trackingSince = now

            // Tracking stops for good when an anchor reaches STOPPED, so the whole measurement
            // restarts rather than keeping a broken point.
            if (anchors.any { it.trackingState == TrackingState.STOPPED }) {
                reset()
                inform("Gjurmimi i pikave humbi. Matja u rinis.")
            }
            // While any anchor is paused, no hit tests run: no centre hit, no confirmation, and no
            // captures.
            val anchorsTracking = anchors.all { it.trackingState == TrackingState.TRACKING }
            val centerHit = if (anchorsTracking) findHit(frame, widthPx / 2f, heightPx / 2f) else null
            // Taps made less than 500 ms after tracking starts still wait as pendingCapture, but
            // get no confirmation hits until this becomes true.
            val gestureReady = anchorsTracking && now - trackingSince >= 500L
            if (!gestureReady) centerStability.reset()
            // A null point is passed when there is no centre hit, so the stability tracker also
            // sees frames with nothing under the reticle.
            val stable = gestureReady && centerStability.add(frame.timestamp, centerHit?.hitPose?.point())

            // A new tap replaces any capture still in progress and restarts its 2.5 s window.
            pendingTap.getAndSet(null)?.let { pendingCapture = PendingCapture(it, now) }
            // Each frame hit-tests the tapped pixel again and captures only when its own stability
            // tracker agrees and this frame's hit exists.
            pendingCapture?.let { pending ->
                val confirmationHit = if (gestureReady) {
                    findHit(frame, pending.tap.x * widthPx, pending.tap.y * heightPx)
                } else {
                    null
                }
                // The ring uses GL surface pixels. The overlay and surface fill the same frame, so
                // the coordinates match.
                pendingMarker = PointF(pending.tap.x * widthPx, pending.tap.y * heightPx)
                // The tracker is told about this frame even when the hit is null. A hit found at
                // this point becomes an anchor or finishes the activity.
                if (pending.stability.add(frame.timestamp, confirmationHit?.hitPose?.point()) &&
                    confirmationHit != null
                ) {
                    capture(confirmationHit)
                    pendingCapture = null
                    pendingMarker = null
                    centerStability.reset()
                } else if (now - pending.started > 2_500) {
                    pendingCapture = null
                    pendingMarker = null
                    inform("Pika nuk ishte e qëndrueshme. Afrohu te skaji i objektit, mbaje telefonin pa lëvizur dhe provo sërish.")
                }
            }

            // Anchors are read again each frame, so the overlay follows ARCore corrections to
            // their poses.
            val existingPoints = anchors.map { it.pose.point() }
            val existing = project(camera, existingPoints)
            previewPolygon = emptyList()
            previewGrid = emptyList()
            liveLabel = ""
            // The live preview always uses the centre hit, not the tapped spot: a segment from A
            // while one point exists, or the full wall rectangle and grid once A and B exist.
            if (anchorsTracking && centerHit != null) {
                try {
                    when (anchors.size) {
                        1 -> {
                            if (distanceMode) {
                                val base = anchors[0].pose.point()
                                val target = centerHit.hitPose.point()
                                DistanceGeometry.measure(base, target).also {
                                    liveLabel = "%.2f m".format(Locale.US, it)
                                }
                            } else {
                                val base = anchors[0].pose.point()
                                val target = centerHit.hitPose.point()
                                WallGeometry.baseline(base, target).also {
                                    liveLabel = "%.2f m".format(Locale.US, it)
                                }
                            }
                            // A two-point polygon, which the overlay draws as an open segment.
                            previewPolygon = project(camera, listOf(anchors[0].pose.point(), centerHit.hitPose.point()))
                        }
                        2 -> {
                            val a = anchors[0].pose.point()
                            val b = anchors[1].pose.point()
                            val c = centerHit.hitPose.point()
                            // The reticle stands for C. The rectangle and grid are projected from
                            // the same a, b, c as the area label, so the drawing and the numbers
                            // agree.
                            val dimensions = WallGeometry.measure(a, b, c)
                            previewPolygon = project(camera, WallGeometry.rectangle(a, b, c))
                            previewGrid = project(camera, WallGeometry.grid(a, b, c))
                            liveLabel = "%.2f × %.2f m  ·  %.2f m²".format(Locale.US, dimensions.width, dimensions.height, dimensions.width * dimensions.height)
                        }
                    }
                } catch (error: IllegalArgumentException) {
                    // Geometry rejected the points; no live preview for this frame.
                }
            }

            // Conditions are checked in order, so paused anchors and a confirmation in progress
            // take priority over the stable and scanning hints.
            val hint = when {
                !anchorsTracking -> "Prit rikthimin e pikave në gjurmim."
                pendingCapture != null -> "Mbaje telefonin pa lëvizur · po kontrollohet pika…"
                // " Depth" is added when the centre hit comes from depth data instead of a plane
                // or feature point.
                stable -> "Pikë e qëndrueshme · prek kamerën ose shtyp Mat." +
                    if (centerHit!!.trackable is DepthPoint) " Depth" else ""
                distanceMode -> "Drejto te sipërfaqja e objektit; skano ngadalë që të gjurmohen detajet."
                anchors.size == 2 -> "Drejto te tavani pikërisht mbi B; lëviz ngadalë që të dallohet qosheja."
                else -> "Skano dyshemenë dhe qoshet me detaje. Shënjo bazën e murit kur shënjestra bëhet jeshile."
            }
            updateUi(now, stable, hint, existing)
        } catch (error: CameraNotAvailableException) {
            // A camera lost mid-session ends the activity with an error instead of retrying.
            fail("Kamera u ndërpre. Mbyll aplikacionet që e përdorin dhe provo sërish.")
        } catch (error: SessionPausedException) {
            // The session was paused while drawing; skip this frame.
        } catch (error: Exception) {
            // Errors thrown while the activity is inactive (during pause) are ignored, so leaving
            // the screen is not reported as a failure.
            if (active) fail("Matja AR u ndërpre. Provo sërish ose përdor përmasat manuale.")
        }
    }

    /**
     * Turns every ARCore hit at (x, y) into a CaptureCandidate, lets the mode's policy pick one
     * with the existing points as context, and returns the matching HitResult or null.
     */
    private fun findHit(frame: Frame, x: Float, y: Float): HitResult? {
        val hits = frame.hitTest(x, y)
        // map keeps the order of hits, so an index returned by select points to the same hit in
        // hits.
        val candidates = hits.map { hit ->
            val trackable = hit.trackable
            // Depth hits count only when depth mode is on. Feature points count only when they
            // carry an estimated surface normal; anything else is UNSUPPORTED. Hits on non-plane
            // trackables always count as inside a polygon.
            CaptureCandidate(
                point = hit.hitPose.point(),
                distance = hit.distance.toDouble(),
                source = when (trackable) {
                    is DepthPoint -> if (depthEnabled) HitSource.DEPTH else HitSource.UNSUPPORTED
                    is Plane -> when (trackable.type) {
                        Plane.Type.VERTICAL -> HitSource.WALL
                        Plane.Type.HORIZONTAL_UPWARD_FACING -> HitSource.FLOOR
                        Plane.Type.HORIZONTAL_DOWNWARD_FACING -> HitSource.CEILING
                    }
                    is Point ->
                        if (trackable.orientationMode == Point.OrientationMode.ESTIMATED_SURFACE_NORMAL) {
                            HitSource.FEATURE
                        } else {
                            HitSource.UNSUPPORTED
                        }
                    else -> HitSource.UNSUPPORTED
                },
                tracking = trackable.trackingState == TrackingState.TRACKING,
                insidePolygon = trackable !is Plane || trackable.isPoseInPolygon(hit.hitPose),
            )
        }
        // Points already anchored are passed so the policy can judge a candidate against them.
        val existing = anchors.map { it.pose.point() }
        val selected = if (distanceMode) {
            DistanceGeometry.select(candidates, existing)
        } else {
            CapturePolicy.select(candidates, existing)
        }
        // A null selection means no usable hit: no capture and no live preview this frame.
        return selected?.let { hits[it] }
    }

    /**
     * Stores A and B as anchors, or finishes on the last point. In distance mode B finishes at
     * once; in wall mode C does. Geometry errors become notices and the points stay as they were.
     */
    private fun capture(hit: HitResult) {
        try {
            // B in distance mode is never anchored. The result holds the length and the B−A
            // components along the world axes.
            if (distanceMode && anchors.size == 1) {
                val start = anchors[0].pose.point()
                val end = hit.hitPose.point()
                val distance = DistanceGeometry.measure(start, end)
                val delta = end - start
                // The depth flag is true if any stored point or this final hit came from depth
                // data.
                val depth = depthHits.any { it } || hit.trackable is DepthPoint
                finishWith(
                    Intent()
                        .putExtra("distanceMode", true)
                        .putExtra("length", distance)
                        .putExtra("dx", delta.x)
                        .putExtra("dy", delta.y)
                        .putExtra("dz", delta.z)
                        .putExtra("depth", depth),
                    success = true,
                )
                return
            }
            // Anchor and depth entries are added together so the two lists stay the same length.
            when (anchors.size) {
                0 -> {
                    anchors += hit.createAnchor()
                    depthHits += hit.trackable is DepthPoint
                    inform(if (distanceMode) "A u ankorua. Zgjidh skajin B, në çdo drejtim." else "Pika A u ruajt. Shënjo bazën e djathtë B.")
                }
                1 -> {
                    // The result is not used. If baseline throws IllegalArgumentException, the
                    // catch shows its message and B is not stored.
                    WallGeometry.baseline(anchors[0].pose.point(), hit.hitPose.point())
                    anchors += hit.createAnchor()
                    depthHits += hit.trackable is DepthPoint
                    inform("Pika B u ruajt. Shënjo tavanin C mbi B.")
                }
                else -> {
                    val a = anchors[0].pose.point()
                    val b = anchors[1].pose.point()
                    val c = hit.hitPose.point()
                    val dimensions = WallGeometry.measure(a, b, c)
                    // Wall results report width and height and no area; the area appears only in
                    // the live label.
                    val depth = depthHits.any { it } || hit.trackable is DepthPoint
                    finishWith(
                        Intent()
                            .putExtra("width", dimensions.width)
                            .putExtra("height", dimensions.height)
                            .putExtra("depth", depth),
                        success = true,
                    )
                }
            }
        } catch (error: IllegalArgumentException) {
            inform(error.message ?: "Kontrollo pikën dhe provo sërish.")
        } catch (error: Exception) {
            inform("Pika nuk u ruajt. Prit gjurmimin dhe provo sërish.")
        }
    }

    /**
     * Clears every point and transient state. Anchors are detached before the list is cleared so
     * ARCore stops tracking them. Tracking time is set back so the next captures wait for settling
     * again.
     */
    private fun reset() {
        pendingCapture = null
        pendingMarker = null
        centerStability.reset()
        previewPolygon = emptyList()
        previewGrid = emptyList()
        liveLabel = ""
        anchors.forEach { it.detach() }
        anchors.clear()
        depthHits.clear()
        pendingTap.set(null)
        trackingSince = 0L
    }

    /**
     * Removes only the last point, with its depth entry, and clears the preview and pending taps.
     * The tracking time is kept, so undo does not restart the 500 ms wait.
     */
    private fun undo() {
        pendingCapture = null
        pendingMarker = null
        centerStability.reset()
        previewPolygon = emptyList()
        previewGrid = emptyList()
        liveLabel = ""
        if (anchors.isNotEmpty()) {
            anchors.removeAt(anchors.lastIndex).detach()
            depthHits.removeAt(depthHits.lastIndex)
        }
        pendingTap.set(null)
    }

    /**
     * Only the translation of a pose is kept; rotation does not matter for point measurements.
     */
    private fun Pose.point() = WallPoint(tx(), ty(), tz())

    /**
     * Shows a message for 3.5 s. Resetting lastUi makes the next updateUi skip its 200 ms
     * throttle.
     */
    private fun inform(message: String) {
        lastUi = 0L
        notice = message
        noticeUntil = SystemClock.elapsedRealtime() + 3_500
    }

    /**
     * Projects world points to surface pixels with the camera's view and projection matrices. A
     * point at or behind the camera plane becomes NaN, and the overlay skips NaN points.
     */
    private fun project(camera: Camera, points: List<WallPoint>): List<PointF> {
        val view = FloatArray(16)
        val projection = FloatArray(16)
        val viewProjection = FloatArray(16)
        camera.getViewMatrix(view, 0)
        // Near and far planes of 0.1 m and 30 m. Only the w test and the x/y divide are used, so
        // depth clipping is not applied.
        camera.getProjectionMatrix(projection, 0, .1f, 30f)
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0)
        return points.map { p ->
            val world = floatArrayOf(p.x.toFloat(), p.y.toFloat(), p.z.toFloat(), 1f)
            val clip = FloatArray(4)
            Matrix.multiplyMV(clip, 0, viewProjection, 0, world, 0)
            // Clip x and y are divided by w, and NDC −1..1 maps to 0..width. Y is flipped so +1 is
            // the top, y = 0. For example, NDC (0, 1) on 1080×1920 gives (540, 0).
            if (clip[3] <= 0f) PointF(Float.NaN, Float.NaN)
            else PointF((clip[0] / clip[3] + 1f) * widthPx / 2f, (1f - clip[1] / clip[3]) * heightPx / 2f)
        }
    }

    /**
     * The overlay snapshot is published every frame. The widget text changes at most every 200 ms,
     * runs on the UI thread, and is skipped once the activity is done.
     */
    private fun updateUi(now: Long, ready: Boolean, hint: String, points: List<PointF>) {
        // Takes the fields computed this frame, so the overlay always shows one consistent frame.
        overlay.snapshot = OverlayState(ready, points, previewPolygon, liveLabel, pendingMarker, previewGrid)
        overlay.postInvalidate()
        // Skipping text updates avoids sending a runOnUiThread task every frame.
        if (now - lastUi < 200L) return
        lastUi = now
        val count = anchors.size
        // A notice that has not expired replaces the hint.
        val message = if (now < noticeUntil) notice else hint
        runOnUiThread {
            if (done.get()) return@runOnUiThread
            capture.isEnabled = true
            capture.alpha = if (ready) 1f else .75f
            capture.text = when (count) {
                0 -> "Mat pikën A"
                1 -> "Mat pikën B"
                else -> "Përfundo · Mat tavanin C"
            }
            step.text = if (distanceMode) {
                when (count) {
                    0 -> "01 / 02 · Zgjidh pikën A"
                    else -> "02 / 02 · Zgjidh pikën B"
                }
            } else when (count) {
                0 -> "Hapi 1 / 3 · Baza e majtë (A)"
                1 -> "Hapi 2 / 3 · Baza e djathtë (B)"
                else -> "Hapi 3 / 3 · Tavani mbi B (C)"
            }
            status.text = message
        }
    }

    /**
     * Maps ARCore's tracking failure reason to advice; all other reasons share a general scanning
     * hint.
     */
    private fun trackingHint(reason: TrackingFailureReason): String = when (reason) {
        TrackingFailureReason.INSUFFICIENT_LIGHT -> "Shto ndriçimin në dhomë."
        TrackingFailureReason.EXCESSIVE_MOTION -> "Lëviz telefonin më ngadalë."
        TrackingFailureReason.INSUFFICIENT_FEATURES -> "Skano sipërfaqe me detaje; shmang xhamat dhe pasqyrat."
        else -> "Po kërkohet gjurmimi. Lëviz ngadalë kamerën përballë objektit."
    }

    /**
     * An error is always a cancelled result with the message in the "error" extra.
     */
    private fun fail(message: String) = finishWith(Intent().putExtra("error", message))

    /**
     * compareAndSet lets only the first call from any thread set the result; later calls return at
     * once. setResult and finish always run on the UI thread.
     */
    private fun finishWith(data: Intent? = null, success: Boolean = false) = finishOnce(done, data, success)

    companion object {
        /**
         * Weak link to the latest created instance, so a static call can end it without keeping it
         * in memory.
         */
        private var current: WeakReference<WallMeasureActivity>? = null

        /**
         * Does nothing if no instance is alive. Otherwise it ends that instance with a cancelled
         * result on its UI thread, subject to the same once-only rule as finishWith.
         */
        fun cancelActive() {
            val activity = current?.get() ?: return
            activity.runOnUiThread { activity.finishWith() }
        }
    }
}
