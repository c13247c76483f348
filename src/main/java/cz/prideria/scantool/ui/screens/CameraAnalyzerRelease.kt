/*
 * Clears the image analyzer on the camera core's controller when the owning Compose effect is
 * disposed.
 */
package cz.prideria.scantool.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import cz.prideria.scantool.camera.CameraCore

class CameraAnalyzerRelease(
    private val cameraCore: CameraCore,
): DisposableEffectResult {
    override fun dispose() {
        cameraCore.controller.clearImageAnalysisAnalyzer()
    }
}
