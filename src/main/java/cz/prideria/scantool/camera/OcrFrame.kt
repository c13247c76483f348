package cz.prideria.scantool.camera

/**
 * One processed OCR frame.
 *
 * @property text Complete recognized text, one block per line.
 * @property blocks Recognized blocks available for interactive selection.
 */
data class OcrFrame(
    val text: String,
    val blocks: List<OcrBlock>
)
