/*
 * Closes the ML Kit text recognizer when the Compose effect that returned this object is disposed.
 */
package cz.prideria.scantool.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.google.mlkit.vision.text.TextRecognizer

class RecognizerClose(
    private val recognizer: TextRecognizer,
): DisposableEffectResult {
    override fun dispose() {
        recognizer.close()
    }
}
