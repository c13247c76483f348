package cz.prideria.scantool.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer

import cz.prideria.scantool.R
import cz.prideria.scantool.camera.OcrBlock
import cz.prideria.scantool.camera.OcrEngine

private suspend fun recognizeGalleryImage(
    context: Context,
    uri: Uri,
    recognizer: TextRecognizer,
    galleryLoading: MutableState<Boolean>,
    galleryBitmap: MutableState<Bitmap?>,
    scanPaused: MutableState<Boolean>,
    engine: OcrEngine,
    recognizedText: MutableState<String>,
    blocks: MutableState<List<OcrBlock>>,
) {
    // Decode first; a null bitmap means the image could not be loaded.
    val bitmap = decodeGalleryBitmap(context, uri)
    if (bitmap == null) {
        galleryLoading.value = false
        // Stay paused only if a previously loaded gallery image is still shown.
        scanPaused.value = galleryBitmap.value != null
        Toast.makeText(context, R.string.ocr_gallery_load_failed, Toast.LENGTH_SHORT).show()
        return
    }

    // Publish the bitmap before recognition so it shows while text is read.
    galleryBitmap.value = bitmap
    // Rotation 0: the decoded bitmap is taken as already upright.
    recognizer
        .process(InputImage.fromBitmap(bitmap, 0))
        .addOnSuccessListener { result ->
            val frame = engine.process(result)
            recognizedText.value = frame.text
            blocks.value = frame.blocks
            galleryLoading.value = false
            if (frame.text.isBlank()) {
                Toast.makeText(context, R.string.ocr_gallery_no_text, Toast.LENGTH_SHORT).show()
            }
        }.addOnFailureListener {
            recognizedText.value = ""
            blocks.value = emptyList()
            galleryLoading.value = false
            Toast.makeText(context, R.string.ocr_gallery_recognition_failed, Toast.LENGTH_SHORT).show()
        }
}
