@file:JvmName("MagnifierEngineKt")

package cz.prideria.scantool.camera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * A new engine per CameraCore instance, so its zoom and torch tracking start fresh.
 */
@Composable
fun rememberMagnifierEngine(cameraCore: CameraCore): MagnifierEngine = remember(cameraCore) { MagnifierEngine(cameraCore) }
