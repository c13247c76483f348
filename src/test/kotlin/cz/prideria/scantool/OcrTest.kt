/*
 * Tests the text recognition screen on three paths: a gallery image, live camera frames and
 * SmartParser. Pictures are drawn by printed(); a picked image goes through the activity's picker
 * by way of answerPicker, and live frames are handed to the analyzer the screen registers in
 * CameraStandIn. Recognised text is checked on screen, in the text-to-speech shadow and in
 * history().
 */
package cz.prideria.scantool

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.prideria.scantool.data.settings.AppSettings
import cz.prideria.scantool.ocr.SmartParser
import cz.prideria.scantool.ocr.SmartValue
import cz.prideria.scantool.ocr.SmartValueType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [ShadowPreviewView::class, ShadowCameraController::class], instrumentedPackages = ["androidx.camera.view"])
class OcrTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Black printed [lines] on white. */
    private fun printed(vararg lines: String) = Bitmap.createBitmap(900, 120 + 90 * lines.size, Bitmap.Config.ARGB_8888).apply {
        // The height is 120 + 90 px per line, so two lines give 300 px with baselines at 100 and
        // 190; an empty string leaves a blank band of the same height.
        eraseColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 56f; color = Color.BLACK }
        lines.forEachIndexed { i, line -> Canvas(this).drawText(line, 40f, 100f + 90 * i, paint) }
    }

    /**
     * Opens the picker, then answers it with the file.
     */
    private fun pick(file: File) {
        rule.onNodeWithText("Choose image").performClick()
        answerPicker(rule.activity, file)
    }

    @Test fun aPickedImageIsShownAndReadAndItsTextSpokenAndSaved() {
        clearHistory()
        useSettings(AppSettings())
        rule.open("Text")
        pick(png(printed("HELLO WORLD", "CALL 555 123")))
        // The recognised lines are joined with a newline.
        rule.waitForText("HELLO WORLD\nCALL 555 123")
        rule.onNodeWithContentDescription("Picked image").assertExists()
        rule.onNodeWithText("Gallery image").assertExists()

        // The first Speak press creates the TextToSpeech; it cannot speak until onInit reports
        // SUCCESS, so the test fires onInit and presses again.
        rule.onNodeWithText("Speak").performScrollTo().performClick()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.onNodeWithText("Speak").performClick()
        // Joined back together, the utterances rebuild the text exactly.
        assertEquals(listOf("HELLO WORLD\nCALL 555 123").joinToString(), shadowOf(tts).spokenTextList.joinToString(""))
        // Single digits, such as those from 555 123, must also appear as utterances of their own.
        assertTrue(shadowOf(tts).spokenTextList.containsAll(listOf("5", "1", "2", "3")))

        rule.onNodeWithText("Save to history").performScrollTo().performClick()
        rule.eventually { history().isNotEmpty() }
        // Saved OCR text is stored with the format "OCR".
        assertEquals(listOf("HELLO WORLD\nCALL 555 123" to "OCR"), history().map { it.value to it.format })
    }

    @Test fun theGalleryTellsWhenAnImageCannotBeLoadedOrHasNoText() {
        rule.open("Text")
        // A file holding plain text instead of image bytes must give the load error.
        pick(File.createTempFile("broken", ".png").apply { writeText("not an image") })
        rule.eventually { ShadowToast.getTextOfLatestToast() == "The image could not be loaded" }
        // A blank white image loads, but it yields the no-text toast.
        pick(png(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }))
        rule.eventually { ShadowToast.getTextOfLatestToast() == "No text found in the image" }
    }

    @Test fun aLiveFrameGivesTextAndBlocksAndPausesWithoutContinuousScanning() {
        useSettings(AppSettings(ocrContinuousScanning = false))
        grantCamera()
        rule.open("Text")
        rule.eventually { CameraStandIn.analyzer != null }
        // "FIRST BLOCK", two empty lines and "SECOND BLOCK" put the baselines at 100 and 370,
        // leaving a wide gap; the screen must still show both blocks joined by a newline. Frames
        // are fed repeatedly because recognition runs in the background.
        rule.eventually { CameraStandIn.frame(printed("FIRST BLOCK", "", "", "SECOND BLOCK")); Thread.sleep(50); rule.has("FIRST BLOCK\nSECOND BLOCK") }
        // With ocrContinuousScanning off, recognition pauses after the first result, and the
        // Paused chip is selected.
        rule.onNode(hasText("Paused") and isSelected()).assertExists()
        // Tapping one block selects just that block, and "Show all text" brings the full text
        // back.
        rule.onNodeWithText("SECOND BLOCK").performClick()
        rule.waitForText("Selected block")
        rule.onNodeWithText("Show all text").performClick()
        rule.waitForText("FIRST BLOCK\nSECOND BLOCK")
    }

    @Test fun smartParserRules() {
        fun parse(text: String) = SmartParser.parse(text)
        // Values come out in the order they appear in the text, trailing commas and full stops are
        // dropped, and the lowercase VIN is uppercased.
        assertEquals(
            listOf(
                SmartValue(SmartValueType.EMAIL, "info@example.com"), SmartValue(SmartValueType.WEB, "www.example.org/help"),
                SmartValue(SmartValueType.PHONE, "+420 601 234 567"), SmartValue(SmartValueType.VIN, "1HGCM82633A004352"),
                SmartValue(SmartValueType.SERIAL, "AB-12345"),
            ),
            parse("Mail info@example.com, see www.example.org/help. Tel +420 601 234 567\nVIN 1hgcm82633a004352 S/N: AB-12345."),
        )
        // Surrounding parentheses are not part of the URL.
        assertEquals(listOf(SmartValue(SmartValueType.WEB, "https://example.com/a?b=1")), parse("(https://example.com/a?b=1)"))
        // Digit runs of 5 and 16 digits are rejected, while 8 and 15 are kept.
        assertEquals(listOf("12345678", "123456789012345"), parse("12345 and 12345678 and 123456789012345 and 1234567890123456").map { it.value })
        // The same serial in a different case is reported once.
        assertEquals(listOf(SmartValue(SmartValueType.SERIAL, "X9-77")), parse("Serial No. X9-77 and serial no. x9-77"))
        assertEquals(emptyList<SmartValue>(), parse("  \n "))
        // A VIN containing the letter I, which VINs never use, yields nothing.
        assertEquals(emptyList<SmartValue>(), parse("VIN 1HGCM82633A00435I"))
    }
}
