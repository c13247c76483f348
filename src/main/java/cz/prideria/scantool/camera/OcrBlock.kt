package cz.prideria.scantool.camera

import android.graphics.Rect

/**
 * Text block detected by OCR together with its bounds.
 *
 * @property text Trimmed text reported by ML Kit for the block.
 * @property bounds Bounding rectangle of the detected block.
 */
data class OcrBlock(
    val text: String,
    val bounds: Rect
)
