package cz.prideria.scantool.camera

import android.graphics.Rect
import com.google.mlkit.vision.text.Text

/**
 * Adapts ML Kit text-recognition output to the UI-neutral OCR model.
 */
class OcrEngine {
    /**
     * Converts an ML Kit result into an [OcrFrame].
     *
     * Empty blocks and blocks without bounds are ignored.
     */
    fun process(result: Text?): OcrFrame {
        if (result == null) return OcrFrame("", emptyList())

        val blocks = result.textBlocks
            .mapNotNull { block ->
                val text = block.text.trim()
                val bounds = block.boundingBox
                // Rect(bounds) copies the box, so the block does not share the ML Kit rectangle.
                if (text.isEmpty() || bounds == null) null else OcrBlock(text, Rect(bounds))
            }

        // Skipped blocks are left out of the joined text too.
        return OcrFrame(
            text = blocks.joinToString("\n") { it.text },
            blocks = blocks
        )
    }
}
