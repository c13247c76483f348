/*
 * Maps each camera mode to its CameraX use cases: image capture for Magnifier and image analysis
 * for the others.
 */
package cz.prideria.scantool.camera

import androidx.camera.view.CameraController

enum class CameraMode(
    @androidx.camera.view.CameraController.UseCases val enabledUseCases: Int
) {
    Magnifier(CameraController.IMAGE_CAPTURE),
    Scanner(CameraController.IMAGE_ANALYSIS),
    Ocr(CameraController.IMAGE_ANALYSIS)
}
