/*
 * Closes the held ML Kit barcode scanner when the Compose effect that returned this object is
 * disposed.
 */
package cz.prideria.scantool.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.google.mlkit.vision.barcode.BarcodeScanner

class BarcodeScannerClose(
    private val barcodeScanner: BarcodeScanner,
): DisposableEffectResult {
    override fun dispose() {
        barcodeScanner.close()
    }
}
