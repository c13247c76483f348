/*
 * Releases the magnifier engine once the Compose effect that returned this object is disposed.
 */
package cz.prideria.scantool.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import cz.prideria.scantool.camera.MagnifierEngine

class MagnifierReleaseOnDispose(
    private val magnifierEngine: MagnifierEngine,
): DisposableEffectResult {
    override fun dispose() {
        magnifierEngine.release()
    }
}
