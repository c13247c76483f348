/*
 * Shuts down a text-to-speech engine held in Ref cells when the owning Compose effect is disposed.
 */
package cz.prideria.scantool.ui.screens

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

class TextToSpeechDispose(
    private val disposed: Ref.BooleanRef,
    private val state: MutableState<TextToSpeech?>,
    private val engine: Ref.ObjectRef<TextToSpeech?>,
): DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        // The engine is a lateinit value in the owning composable.
        val current = engine.element
            ?: throw UninitializedPropertyAccessException("lateinit property engine has not been initialized")
        // Clears the state only when it still holds this exact engine instance.
        if (state.value === current) {
            state.value = null
        }
        // Speech is stopped before the engine is shut down.
        current.apply {
            stop()
            shutdown()
        }
    }
}
