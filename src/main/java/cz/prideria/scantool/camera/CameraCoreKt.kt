@file:JvmName("CameraCoreKt")

package cz.prideria.scantool.camera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun rememberCameraCore(mode: CameraMode, enabled: Boolean, initialZoom: Float = 0f, initialTorch: Boolean = false): CameraCore {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the mode, so the same instance is kept across recompositions.
    val core = remember(mode) { CameraCore(context, mode) }

    // Toggling enabled disposes the effect, which releases the core, and then reruns it. While
    // disabled, the core stays unbound.
    DisposableEffect(core, lifecycleOwner, enabled) {
        if (enabled) {
            // Set before bind so the restore scheduled by bind applies these values. Each rerun
            // resets them to the initial values.
            core.setLinearZoom(initialZoom)
            core.enableTorch(initialTorch)
            core.bind(lifecycleOwner)
        }
        onDispose { core.release() }
    }
    return core
}
