/*
 * Drives magnifier zoom and torch through a CameraCore. It throttles zoom updates from continuous
 * input and cycles through fixed zoom presets. It tracks the last zoom sent and the torch state
 * itself, and rememberMagnifierEngine keeps one engine per core.
 */
package cz.prideria.scantool.camera

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.math.abs
import kotlin.ranges.coerceIn

class MagnifierEngine(private val cameraCore: CameraCore) {

    private var torchEnabled = false
    private var lastZoom: Float = Float.NaN
    private var lastZoomCommandAt = 0L

    // Unless forced, a zoom change is applied only if it differs by at least 0.002 and at most
    // once every 16 ms.
    fun setZoom(value: Float, force: Boolean = false): Float {
        val clamped = value.coerceIn(0f, 1f)
        val now = SystemClock.elapsedRealtime()
        // NaN means no zoom has been sent yet, so the first call always goes through. For example,
        // after 0.500, a request for 0.501 is skipped but 0.503 is sent.
        val changedEnough = lastZoom.isNaN() || abs(clamped - lastZoom) >= 0.002f
        val frameReady = now - lastZoomCommandAt >= 16L

        if (force || (changedEnough && frameReady)) {
            cameraCore.setLinearZoom(clamped)
            lastZoom = clamped
            lastZoomCommandAt = now
        }
        // The clamped value is returned even when the command was skipped.
        return clamped
    }

    /**
     * Returns the preset after current; for example, 0.30 gives 0.55, and anything from 0.72
     * upward wraps to 0.
     */
    fun nextPreset(current: Float): Float = when {
        current < 0.18f -> 0.28f
        current < 0.42f -> 0.55f
        current < 0.72f -> 0.86f
        else -> 0f
    }

    fun setTorch(enabled: Boolean): Boolean {
        torchEnabled = enabled
        cameraCore.enableTorch(enabled)
        return torchEnabled
    }

    fun toggleTorch(): Boolean = setTorch(!torchEnabled)

    fun release() {
        if (torchEnabled) setTorch(false)
    }
}

@Composable
fun rememberMagnifierEngine(cameraCore: CameraCore): MagnifierEngine = remember(cameraCore) { MagnifierEngine(cameraCore) }
