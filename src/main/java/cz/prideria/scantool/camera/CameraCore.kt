/*
 * Wraps one LifecycleCameraController and keeps zoom and torch as desired values that outlast
 * lifecycle restarts and rebinding. bind attaches the controller to a lifecycle owner once and
 * registers an observer. After binding, and on every start or resume, a main-thread runnable is
 * posted several times to push the stored values to the camera. release undoes all of this, so
 * bind can run again. rememberCameraCore keeps one core per mode and binds or releases it as the
 * composition's inputs change.
 */
package cz.prideria.scantool.camera

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.ranges.coerceIn

/**
 * A single CameraX controller for one screen.
 *
 *  - Binding is done once; further bind calls are ignored until the core is released.
 *  - Zoom and torch are state, re-applied after every start/resume of the bound lifecycle.
 */
class CameraCore(
    context: Context,
    val mode: CameraMode
) {
    /**
     * Its use cases come from the mode; for example, Scanner enables only IMAGE_ANALYSIS.
     */
    val controller = LifecycleCameraController(context.applicationContext).apply {
        cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        setEnabledUseCases(mode.enabledUseCases)
        setPinchToZoomEnabled(true)
        setTapToFocusEnabled(true)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var lifecycleOwner: LifecycleOwner? = null
    /**
     * This is true between bind and release. It blocks a second bind and decides whether setters
     * reach the camera or are only stored.
     */
    private var isBound = false

    // Desired state, re-applied after binding and on lifecycle start/resume.
    private var desiredZoom: Float = 0f
    private var desiredTorch: Boolean = false

    /**
     * The isBound check makes a posted copy that runs after release do nothing.
     */
    private val restoreState = Runnable {
        if (isBound) applyDesiredState()
    }

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME -> scheduleStateRestore()
            else -> Unit
        }
    }

    fun bind(lifecycleOwner: LifecycleOwner) {
        if (isBound) return
        // The owner and observer are stored only after bindToLifecycle returns, so if that call
        // throws, the core stays unbound.
        controller.bindToLifecycle(lifecycleOwner)
        this.lifecycleOwner = lifecycleOwner
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        isBound = true
        scheduleStateRestore()
    }

    fun setLinearZoom(value: Float) {
        // Values outside 0..1 are clamped; for example, 1.3 becomes 1. While the core is unbound,
        // the value is only stored and is applied after the next bind.
        desiredZoom = value.coerceIn(0f, 1f)
        if (isBound) controller.setLinearZoom(desiredZoom)
    }

    fun enableTorch(enabled: Boolean) {
        desiredTorch = enabled
        if (isBound) controller.enableTorch(desiredTorch)
    }

    private fun applyDesiredState() {
        controller.setLinearZoom(desiredZoom)
        controller.enableTorch(desiredTorch)
    }

    // Re-applies the desired state now and again after 150 ms and 400 ms.
    private fun scheduleStateRestore() {
        // Clearing pending copies first means that bursts of start and resume events leave at most
        // three restores queued.
        mainHandler.removeCallbacks(restoreState)
        mainHandler.post(restoreState)
        mainHandler.postDelayed(restoreState, 150)
        mainHandler.postDelayed(restoreState, 400)
    }

    fun release() {
        mainHandler.removeCallbacks(restoreState)
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = null
        // The analyzer is cleared only in modes that enable image analysis, which are Scanner and
        // Ocr but not Magnifier.
        if (mode.enabledUseCases.and(CameraController.IMAGE_ANALYSIS) != 0) {
            controller.clearImageAnalysisAnalyzer()
        }
        // desiredTorch is not reset here, so a later bind turns the torch back on unless it is
        // changed first.
        controller.enableTorch(false)
        controller.unbind()
        isBound = false
    }
}

@Composable
fun rememberCameraCore(mode: CameraMode, enabled: Boolean, initialZoom: Float = 0f, initialTorch: Boolean = false): CameraCore {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the mode, so the same instance is kept across recompositions.
    val core = remember(mode) { CameraCore(context, mode) }

    // A change to the core, the lifecycle owner or enabled releases the old binding through
    // onDispose and then rebinds. When enabled is false, the core stays released.
    DisposableEffect(core, lifecycleOwner, enabled) {
        if (enabled) {
            // These calls run before bind, so they only store the desired values, which bind then
            // applies through the scheduled restore.
            core.setLinearZoom(initialZoom)
            core.enableTorch(initialTorch)
            core.bind(lifecycleOwner)
        }
        onDispose { core.release() }
    }
    return core
}
