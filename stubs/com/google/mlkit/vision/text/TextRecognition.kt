// Stand-in for ML Kit's text recognition client: recognition is handed on to Tesseract (Debian's tesseract-ocr and
// tesseract-ocr-eng, through its command line), run off the main thread, block by block with their bounds, with the
// result delivered through a play-services Task as ML Kit does.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {
    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "eng", "tsv").redirectErrorStream(false).start()
            val tsv = process.inputStream.bufferedReader().readLines()
            check(process.waitFor() == 0) { "tesseract failed" }
            // Columns: level page block par line word left top width height conf text; words are level 5.
            val words = tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            Text(words.groupBy { it[2] }.values.map { block ->
                val box = Rect()
                block.forEach { w ->
                    val (left, top, width, height) = w.subList(6, 10).map(String::toInt)
                    box.union(left, top, left + width, top + height)
                }
                val lines = block.groupBy { it[3] to it[4] }.values
                Text.TextBlock(lines.joinToString("\n") { line -> line.joinToString(" ") { it[11] } }, box)
            })
        } finally {
            png.delete()
        }
    }

    fun close() = executor.shutdown()
}
