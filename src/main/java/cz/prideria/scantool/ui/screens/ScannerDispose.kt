/*
 * Runs when the owning Compose effect is disposed: it detaches the controller's image analyzer and
 * then resets the scanner engine.
 */
package cz.prideria.scantool.ui.screens

import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.DisposableEffectResult

import cz.prideria.scantool.camera.ScannerEngine

class ScannerDispose(
    private val cameraController: LifecycleCameraController,
    private val scannerEngine: ScannerEngine,
): DisposableEffectResult {
    override fun dispose() {
        cameraController.clearImageAnalysisAnalyzer()
        // Runs after the analyzer is cleared, so frame delivery has already stopped when the
        // engine is reset.
        scannerEngine.reset()
    }
}
