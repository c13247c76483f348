// Stand-in for ML Kit's barcode scanning client: the detection is handed on to ZXing (com.google.zxing:core), run off
// the main thread, with the result delivered through a play-services Task as ML Kit does.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = moreFormats.fold(format) { all, f -> all or f } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options.formats)
}

class BarcodeScanner internal constructor(private val formats: Int) {
    private val executor = Executors.newSingleThreadExecutor()
    private val zxingFormats = mapOf(
        Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
        Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
        Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
        Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
        Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
        Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
        Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
    ).filterKeys { it and formats != 0 }

    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(executor) {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to zxingFormats.values.toList(), DecodeHintType.TRY_HARDER to true)
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints).toList()
        } catch (_: NotFoundException) {
            emptyList()
        }
        results.map { result ->
            val xs = result.resultPoints.orEmpty().map { it.x.toInt() }
            val ys = result.resultPoints.orEmpty().map { it.y.toInt() }
            // The box spans only the points ZXing reports (finder-pattern centres for a QR code, a
            // pair of points on one row for a 1D code), so it can be smaller than the code or
            // flat, unlike ML Kit, whose box encloses the whole code.
            val box = if (xs.isEmpty()) null else Rect(xs.min(), ys.min(), xs.max(), ys.max())
            Barcode(result.text, zxingFormats.entries.first { it.value == result.barcodeFormat }.key, box)
        }
    }

    fun close() = executor.shutdown()
}
