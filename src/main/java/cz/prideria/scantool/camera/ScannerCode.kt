package cz.prideria.scantool.camera

import android.graphics.Rect

/**
 * Immutable representation of one detected barcode/QR code.
 *
 * @property value Decoded text of the code.
 * @property format Barcode format constant.
 * @property bounds Bounding rectangle of the detected code.
 */
data class ScannerCode(
    val value: String,
    val format: Int,
    val bounds: Rect
)
